package cn.jalsavel.lockprotocol;

/**
 * Command 12 reads the lock's time, or sets it when a client time is given. Field 2 is the
 * server's time command and field 3 the client time.
 */
public class LockCommSyncTime extends LockCommBase {

    public LockCommSyncTime() {
        this(new byte[0]);
    }

    public LockCommSyncTime(byte[] cmd) {
        super();
        mKLVList.add((byte) 2, cmd);
    }

    public LockCommSyncTime(BriefDate clientTime, byte[] cmd) {
        this(cmd);
        mKLVList.add((byte) 3, clientTime.toBytes());
    }

    @Override
    public short getCmdId() {
        return 12;
    }

    @Override
    public String getCmdName() {
        return "syncTime";
    }
}
