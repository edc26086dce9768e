package cn.jalsavel.lockprotocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a frame as key, length, value items: one byte key, one byte length, then the
 * value. A command is sent and a reply is read in this byte form.
 */
public class KLVList {

    public static class Item {
        private final byte key;
        private final byte[] value;

        Item(byte key, byte[] value) {
            this.key = key;
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }
    }

    private final List<Item> items = new ArrayList<>();

    public void add(byte key, byte[] value) {
        items.add(new Item(key, value));
    }

    /**
     * Returns the first item with this key, or null when the frame has none.
     */
    public Item get(int key) {
        for (Item item : items) {
            if (item.key == (byte) key) {
                return item;
            }
        }
        return null;
    }

    byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Item item : items) {
            out.write(item.key);
            out.write(item.value.length);
            out.write(item.value, 0, item.value.length);
        }
        return out.toByteArray();
    }

    static KLVList fromBytes(byte[] data, int offset) throws LockException {
        KLVList list = new KLVList();
        int i = offset;
        while (i < data.length) {
            int length = i + 1 < data.length ? BitConverter.byteToInt(data[i + 1]) : 0;
            if (i + 2 + length > data.length) {
                throw new LockException("数据帧不完整");
            }
            byte[] value = new byte[length];
            System.arraycopy(data, i + 2, value, 0, length);
            list.add(data[i], value);
            i += 2 + length;
        }
        return list;
    }
}
