package cn.jalsavel.lockprotocol;

/**
 * Reply to command 16. Field 2 is the ROM version, lowest part first.
 */
public class LockCommGetVerResponse extends LockCommResponse {

    public String getRomVerText() {
        byte[] rom = mKLVList.get(2).getValue();
        return rom[2] + "." + rom[1] + "." + rom[0];
    }
}
