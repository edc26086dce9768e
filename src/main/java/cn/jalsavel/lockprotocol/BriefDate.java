package cn.jalsavel.lockprotocol;

import java.util.Calendar;
import java.util.Date;

/**
 * A time to the second, as the lock keeps it: six bytes, year since 2000, month, day, hour,
 * minute and second, in the phone's time zone.
 */
public class BriefDate {
    private final int year, month, day, hour, minute, second;

    private BriefDate(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public static BriefDate fromNature(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return new BriefDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    public static BriefDate fromBytes(byte[] bytes) {
        return new BriefDate(2000 + bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
    }

    public byte[] toBytes() {
        return new byte[]{(byte) (year - 2000), (byte) month, (byte) day, (byte) hour,
                (byte) minute, (byte) second};
    }

    public Date toNature() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal.getTime();
    }

    /**
     * The text the server gets, yyyy-MM-dd HH:mm:ss.
     */
    @Override
    public String toString() {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }
}
