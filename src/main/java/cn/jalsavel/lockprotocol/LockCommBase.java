package cn.jalsavel.lockprotocol;

import java.util.Arrays;

/**
 * A command to the lock. Its frame is the two byte command id, high byte first, followed by the
 * fields of mKLVList. Field 0 carries the session token of a command that needs one.
 */
public abstract class LockCommBase {
    protected KLVList mKLVList = new KLVList();

    public abstract short getCmdId();

    public abstract String getCmdName();

    public boolean needSessionToken() {
        return false;
    }

    void setSessionToken(byte[] token) {
        mKLVList.add((byte) 0, token);
    }

    byte[] toBytes() {
        byte[] fields = mKLVList.toBytes();
        byte[] frame = Arrays.copyOf(BitConverter.fromLong(getCmdId(), 2), fields.length + 2);
        System.arraycopy(fields, 0, frame, 2, fields.length);
        return frame;
    }
}
