package cn.jalsavel.lockprotocol;

import java.util.Date;

/**
 * Reply to commands 12 and 13. Field 2 is the lock's time as a BriefDate, after any setting.
 */
public class LockCommSyncTimeResponse extends LockCommResponse {

    public BriefDate getLockBriefTime() {
        return BriefDate.fromBytes(mKLVList.get(2).getValue());
    }

    public Date getLockTime() {
        return getLockBriefTime().toNature();
    }

    /**
     * Seconds by which the lock's time is ahead of the phone's now; negative when it is behind.
     */
    public long getDifferenceToLocal() {
        return Math.round((getLockTime().getTime() - System.currentTimeMillis()) / 1000.0);
    }
}
