package cn.jalsavel.lockprotocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to command 17. Field 2 is the lowest and field 3 the highest log index in this batch, four
 * bytes each, field 4 how many records are left after it, and field 5 the records, each
 * RECORD_LENGTH bytes: its four byte index, a type byte and the BriefDate it happened at.
 */
public class LockCommGetLogResponse extends LockCommResponse {

    public static final int RECORD_LENGTH = 11;

    public static class LogRecord {
        private final byte[] logBytes;

        LogRecord(byte[] logBytes) {
            this.logBytes = logBytes;
        }

        public byte[] getLogBytes() {
            return logBytes;
        }
    }

    public long getLogIndexMin() {
        return BitConverter.toLong(mKLVList.get(2).getValue());
    }

    public long getLogIndexMax() {
        return BitConverter.toLong(mKLVList.get(3).getValue());
    }

    public int logCount() {
        return mKLVList.get(5).getValue().length / RECORD_LENGTH;
    }

    public long hasMoreLog() {
        return BitConverter.toLong(mKLVList.get(4).getValue());
    }

    public List<LogRecord> getLogRecord() {
        byte[] records = mKLVList.get(5).getValue();
        List<LogRecord> list = new ArrayList<>();
        for (int i = 0; i < records.length / RECORD_LENGTH; i++) {
            byte[] record = new byte[RECORD_LENGTH];
            System.arraycopy(records, i * RECORD_LENGTH, record, 0, RECORD_LENGTH);
            list.add(new LogRecord(record));
        }
        return list;
    }
}
