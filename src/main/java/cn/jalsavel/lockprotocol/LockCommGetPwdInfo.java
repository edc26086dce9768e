package cn.jalsavel.lockprotocol;

/**
 * Command 9 reads how many passwords the lock holds.
 */
public class LockCommGetPwdInfo extends LockCommBase {

    @Override
    public short getCmdId() {
        return 9;
    }

    @Override
    public String getCmdName() {
        return "getPwdInfo";
    }
}
