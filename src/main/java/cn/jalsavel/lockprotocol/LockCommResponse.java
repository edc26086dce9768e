package cn.jalsavel.lockprotocol;

/**
 * A reply from the lock, filled from the reply frame's fields. Field 1 of every reply is the
 * result code, 0 for success.
 */
public class LockCommResponse {
    protected KLVList mKLVList = new KLVList();

    public LockCommResponse() {
    }

    public int getResultCode() {
        return BitConverter.byteToInt(mKLVList.get(1).getValue()[0]);
    }

    public String getCmdName() {
        return getClass().getSimpleName();
    }
}
