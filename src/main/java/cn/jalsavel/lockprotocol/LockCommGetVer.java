/*
 * Builds a command with no fields and no session token; its frame is only the id bytes 0x00 0x10.
 */
package cn.jalsavel.lockprotocol;

/**
 * Command 16 reads the ROM version.
 */
public class LockCommGetVer extends LockCommBase {

    @Override
    public short getCmdId() {
        return 16;
    }

    @Override
    public String getCmdName() {
        return "getVer";
    }
}
