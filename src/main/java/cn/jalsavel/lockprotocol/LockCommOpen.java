package cn.jalsavel.lockprotocol;

/**
 * Command 3 opens the lock. Field 2 is the key id and field 3 the server's open command.
 */
public class LockCommOpen extends LockCommBase {

    public LockCommOpen(byte[] keyId, byte[] cmd) {
        super();
        mKLVList.add((byte) 2, keyId);
        mKLVList.add((byte) 3, cmd);
    }

    @Override
    public short getCmdId() {
        return 3;
    }

    @Override
    public String getCmdName() {
        return "open";
    }
}
