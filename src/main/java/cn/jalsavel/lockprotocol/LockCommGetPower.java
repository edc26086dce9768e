/*
 * Builds a command with no fields and no session token; its frame is only the id bytes 0x00 0x0E.
 */
package cn.jalsavel.lockprotocol;

/**
 * Command 14 reads the battery level.
 */
public class LockCommGetPower extends LockCommBase {

    @Override
    public short getCmdId() {
        return 14;
    }

    @Override
    public String getCmdName() {
        return "getPower";
    }
}
