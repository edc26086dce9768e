package cn.jalsavel.lockprotocol;

/**
 * Reply to command 9. Field 2 is the number of passwords the lock holds, two bytes.
 */
public class LockCommGetPwdInfoResponse extends LockCommResponse {

    public int getCurrentAlreadyPwdCount() {
        return (int) BitConverter.toLong(mKLVList.get(2).getValue());
    }
}
