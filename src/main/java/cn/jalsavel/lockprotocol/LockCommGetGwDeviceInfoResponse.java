/*
 * Reads the reply to command 55 from the KLV fields held by the base response. Field 1 holds the
 * result code, 2 the Wi-Fi MAC, 3 the BLE MAC and 4 the ROM version. The text getters format those
 * bytes.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetGwDeviceInfoResponse extends LockCommResponse {

    public static final short CMD_ID = 55;

    private byte[] getFieldBytes(int fieldId) {
        return mKLVList.get(fieldId).getValue();
    }

    public int getResultCode() {
        // Only the first byte of field 1 is used as the result code.
        return BitConverter.byteToInt(getFieldBytes(1)[0]);
    }

    public byte[] getWifiMacByte() {
        return getFieldBytes(2);
    }

    public byte[] getBleMacByte() {
        return getFieldBytes(3);
    }

    public byte[] getRomVer() {
        return getFieldBytes(4);
    }

    public String getBleMacText() {
        return BitConverter.convertMacAdd(getBleMacByte());
    }

    public String getWifiMacText() {
        return BitConverter.convertMacAdd(getWifiMacByte());
    }

    public String getRomVerText() {
        byte[] rom = getFieldBytes(4);
        // Bytes are printed in reverse order, so {3, 2, 1} becomes "1.2.3"; each byte prints as a
        // signed decimal.
        return rom[2]+"." + rom[1]+"." + rom[0];
    }

    @Override
    public String getCmdName() {
        return "LockCommGetGwDeviceInfoResponse";
    }
}
