package cn.jalsavel.lockprotocol;

/**
 * Conversions between bytes, numbers and their text forms.
 */
public class BitConverter {

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Big-endian unsigned value of the bytes, at most eight of them.
     */
    static long toLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | byteToInt(b);
        }
        return value;
    }

    static byte[] fromLong(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    /**
     * {0xAA, 0xBB, ...} gives "AA:BB:...".
     */
    public static String convertMacAdd(byte[] mac) {
        return toHexString(mac, ":");
    }

    public static String toHexString(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Reads two hex digits a byte; any other character between them, such as ':', is skipped.
     */
    public static byte[] fromHexString(String hex) {
        String digits = hex.replaceAll("[^0-9A-Fa-f]", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
