/*
 * Maps the command id read from an incoming reply to a new, empty instance of the matching
 * LockCommResponse subclass. An id with no case logs a warning and falls back to the generic
 * LockCommResponse, so the method never returns null.
 */
package cn.jalsavel.lockprotocol;

import android.util.Log;

class LockCommResponseMapper {
    /**
     * 根据获取到数据的命令ID，实例化出相对应的Response对象
     */
    public static LockCommResponse createResponse(short cmdID) {
        // Every branch, the default included, assigns this variable before the return.
        LockCommResponse commResponse;
        // 根据命令ID选择具体实例化类型
        switch(cmdID) {
            // Case order does not matter; the cases are not in numeric order.
            case 1:
                commResponse = new LockCommSessionTokenResponse();
                break;
            case 5:
                commResponse = new LockCommExchangeKeyResponse();
                break;
            case 3:
                commResponse = new LockCommOpenResponse();
                break;
            case 2:
                commResponse = new LockCommGetBleMacResponse();
                break;
            case 4:
                commResponse = new LockCommGetStatusResponse();
                break;
            case 12:
                commResponse = new LockCommSyncTimeResponse();
                break;
            // Ids 12 and 13 both map to LockCommSyncTimeResponse.
            case 13:
                commResponse = new LockCommSyncTimeResponse();
                break;
            case 14:
                commResponse = new LockCommGetPowerResponse();
                break;
            case 7:
                commResponse = new LockCommGetPinInfoResponse();
                break;
            case 8:
                commResponse = new LockCommSyncPINsResponse();
                break;
            case 9:
                commResponse = new LockCommGetPwdInfoResponse();
                break;
            case 10:
                commResponse = new LockCommSyncPwdResponse();
                break;
            case 21:
                commResponse = new LockCommGetFPInfoResponse();
                break;
            case 16:
                commResponse = new LockCommGetVerResponse();
                break;
            case 17:
                commResponse = new LockCommGetLogResponse();
                break;
            case 20:
                commResponse = new LockCommSyncEctrlResponse();
                break;
            case 19:
                commResponse = new LockCommSyncZOTPProfileResponse();
                break;
            case 18:
                commResponse = new LockCommEchoResponse();
                break;
            case 49:
                commResponse = new LockCommSetProfileForWifiResponse();
                break;
            case 50:
                commResponse = new LockCommSetProfileForIotResponse();
                break;
            case 54:
                commResponse = new LockCommGetGwNetStateResponse();
                break;
            case 53:
                commResponse = new LockCommReBootGateWayResponse();
                break;
            // CMD_ID is a static final short constant (55), which is why it can serve as a case
            // label here.
            case LockCommGetGwDeviceInfoResponse.CMD_ID:
                commResponse = new LockCommGetGwDeviceInfoResponse();
                break;
            case 48:
                commResponse = new LockCommGetGwDeviceNameResponse();
                break;
            // Id 22 matches the id that LockCommEnableDFUstate.getCmdId sends.
            case 22:
                commResponse = new LockCommEnterDFUstateResponse();
                break;
            default:
                // The id is logged in hex: 57 prints as "0x39", and a negative short prints as its
                // unsigned 16-bit value, so -1 gives "0xffff".
                Log.w("LockCommResponseMapper", "未找到指定的Response类，使用通用类，cmdId："
                        + String.format("0x%02x", cmdID));
                // The generic class lets an unknown reply still be parsed instead of being
                // rejected.
                commResponse = new LockCommResponse();
                break;
        }
        return commResponse;
    }
}
