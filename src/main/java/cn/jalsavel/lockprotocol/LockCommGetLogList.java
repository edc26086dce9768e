package cn.jalsavel.lockprotocol;

/**
 * Command 17 reads up to a count of log records from an index on. Field 2 is the index, four
 * bytes, and field 3 the count, two bytes; the lock may answer with fewer.
 */
public class LockCommGetLogList extends LockCommBase {

    private static final short BATCH = 20;

    public interface IResultCallback {
        /**
         * Gets each batch; returning true ends the reading.
         */
        boolean getLogs(LockCommGetLogResponse response);
    }

    public LockCommGetLogList(long fromIndex, short count) {
        super();
        mKLVList.add((byte) 2, BitConverter.fromLong(fromIndex, 4));
        mKLVList.add((byte) 3, BitConverter.fromLong(count, 2));
    }

    /**
     * Reads the records from fromIndex on in batches, handing each to the callback, until the
     * callback returns true, the lock has none left, or count records are read.
     */
    public static void getLogFromOldest(BleLockConnector connector, long fromIndex, short count,
                                        IResultCallback callback) throws LockException {
        long index = fromIndex;
        int read = 0;
        while (true) {
            LockCommGetLogList cmd = new LockCommGetLogList(index, (short) Math.min(BATCH, count - read));
            LockCommGetLogResponse response = (LockCommGetLogResponse) connector.send(cmd);
            read += response.logCount();
            if (callback.getLogs(response) || response.hasMoreLog() == 0 || read >= count) {
                return;
            }
            index = response.getLogIndexMax() + 1;
        }
    }

    @Override
    public short getCmdId() {
        return 17;
    }

    @Override
    public String getCmdName() {
        return "getLogList";
    }
}
