package cn.jalsavel.lockprotocol;

/**
 * Command 10 stores a password. Field 2 is the server's password command.
 */
public class LockCommSyncPwd extends LockCommBase {

    public LockCommSyncPwd(byte[] cmd) {
        super();
        mKLVList.add((byte) 2, cmd);
    }

    @Override
    public short getCmdId() {
        return 10;
    }

    @Override
    public String getCmdName() {
        return "syncPwd";
    }
}
