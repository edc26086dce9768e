/*
 * Command 22, named "enterDFUstate"; the caller's bytes go into KLV field 2, and a session token
 * is required.
 */
package cn.jalsavel.lockprotocol;

public class LockCommEnableDFUstate extends LockCommBase {
    public LockCommEnableDFUstate(byte[] cmd) {
        super();
        mKLVList.add((byte) 2, cmd);
    }

    @Override
    public short getCmdId() {
        return 22;
    }

    @Override
    public String getCmdName() {
        return "enterDFUstate";
    }

    @Override
    public boolean needSessionToken() {
        return true;
    }
}
