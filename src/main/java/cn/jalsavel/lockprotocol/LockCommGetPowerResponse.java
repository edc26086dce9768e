package cn.jalsavel.lockprotocol;

/**
 * Reply to command 14. Field 2 is the battery level in percent.
 */
public class LockCommGetPowerResponse extends LockCommResponse {

    public int getPower() {
        return BitConverter.byteToInt(mKLVList.get(2).getValue()[0]);
    }
}
