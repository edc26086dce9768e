/*
 * Checks the lock protocol layer against StandInLock over Robolectric's Bluetooth. Each test
 * creates a BleLockConnector for a MAC, sends commands and checks the typed response each reply is
 * read into. The helper command builds bare commands from an id, and readLogs collects the batches
 * of a log read. StandInLock keeps its state in static fields, so setUp resets it before each
 * test; setUp also turns the adapter on and grants the Bluetooth and location permissions.
 */
package cn.jalsavel.lockprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lockstandin.StandInLock;

@RunWith(RobolectricTestRunner.class)
public class LockProtocolTest {
    private Application application;

    @Before
    public void setUp() {
        // Without this reset, log records, added passwords or a session token left by one test
        // would still be there in the next.
        StandInLock.reset();
        application = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Builds a command that carries only an id, so a test can send ids with no field of their own,
     * such as 22 without a token, or 55 and 60. The int is narrowed to short.
     */
    private static LockCommBase command(final int cmdId) {
        return new LockCommBase() {
            @Override
            public short getCmdId() {
                return (short) cmdId;
            }

            @Override
            public String getCmdName() {
                return "test" + cmdId;
            }
        };
    }

    /**
     * Reads log records from fromIndex with getLogFromOldest. For each callback it collects the
     * indexes of that batch. The callback always returns stop, and the test below expects true to
     * end the read after the first batch.
     */
    private List<List<Long>> readLogs(long fromIndex, short count, final boolean stop) throws LockException {
        final List<List<Long>> batches = new ArrayList<>();
        BleLockConnector connector = BleLockConnector.create(application, StandInLock.MAC);
        LockCommGetLogList.getLogFromOldest(connector, fromIndex, count, new LockCommGetLogList.IResultCallback() {
            @Override
            public boolean getLogs(LockCommGetLogResponse response) {
                List<Long> batch = new ArrayList<>();
                for (LockCommGetLogResponse.LogRecord record : response.getLogRecord()) {
                    // StandInLock writes each record's index into its first four bytes, so those
                    // four bytes give the index.
                    batch.add(BitConverter.toLong(Arrays.copyOf(record.getLogBytes(), 4)));
                }
                // The reply's minimum and maximum indexes must equal the first and last record of
                // the batch.
                assertEquals(batch.get(0).longValue(), response.getLogIndexMin());
                assertEquals(batch.get(batch.size() - 1).longValue(), response.getLogIndexMax());
                batches.add(batch);
                return stop;
            }
        });
        return batches;
    }

    @Test
    public void logReadGoesInBatchesFromTheIndexUntilNoneIsLeftTheCallbackStopsOrCountIsRead() throws Exception {
        // StandInLock holds logs 1 to 7 and sends at most five per frame. Reading from 2 therefore
        // gives 2 to 6 with one left, then a second batch holding only 7.
        assertEquals(Arrays.asList(Arrays.asList(2L, 3L, 4L, 5L, 6L), Arrays.asList(7L)), readLogs(2, (short) 3000, false));
        // Here the callback returns true, so only the first frame of five records is read.
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L, 3L, 4L, 5L)), readLogs(1, (short) 3000, true));
        // A count of 3 ends the read after records 1 to 3, although four more remain.
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L, 3L)), readLogs(1, (short) 3, false));
    }

    @Test
    public void dfuCommandCarriesASessionTokenAndIsRefusedWithoutOne() throws Exception {
        BleLockConnector connector = BleLockConnector.create(application, StandInLock.MAC);
        LockCommResponse response = connector.send(new LockCommEnableDFUstate(new byte[]{1}));
        assertSame(LockCommEnterDFUstateResponse.class, response.getClass());
        assertEquals(0, response.getResultCode());
        // StandInLock clears its session token on every command 22. This bare command has no token
        // field and comes after the token was used, so it gets result 1.
        assertEquals(1, connector.send(command(22)).getResultCode());
    }

    @Test
    public void gatewayInfoReplyIsReadFromItsFields() throws Exception {
        // Id 55 has no command class here. The test expects the reply still to be parsed into
        // LockCommGetGwDeviceInfoResponse, as the cast shows.
        LockCommResponse response = BleLockConnector.create(application, StandInLock.MAC).send(command(55));
        LockCommGetGwDeviceInfoResponse info = (LockCommGetGwDeviceInfoResponse) response;
        assertEquals(0, info.getResultCode());
        assertEquals(StandInLock.MAC, info.getBleMacText());
        assertEquals(StandInLock.WIFI_MAC, info.getWifiMacText());
        assertEquals(StandInLock.ROM_TEXT, info.getRomVerText());
    }

    @Test
    public void unknownReplyIdGivesAPlainResponse() throws Exception {
        // StandInLock answers id 60 with only result 3. The test expects the connector to fall
        // back to the plain LockCommResponse class.
        LockCommResponse response = BleLockConnector.create(application, StandInLock.MAC).send(command(60));
        assertSame(LockCommResponse.class, response.getClass());
        assertEquals(3, response.getResultCode());
    }

    @Test
    public void runningScanSeesTheLockAndStopEndsIt() {
        // Clears earlier log lines so that the check below sees only lines from this scan.
        ShadowLog.clear();
        BleScanHelper.getInstance().startBleScan();
        // ShadowLockScanner adds the lock as a result on each startScan. The test expects
        // BleScanHelper to log the lock's MAC under its own tag.
        assertTrue(ShadowLog.getLogsForTag("BleScanHelper").stream().anyMatch(l -> StandInLock.MAC.equals(l.msg)));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        BleScanHelper.getInstance().stopBleScan();
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void macThatNeverAnswersTimesOut() {
        // ShadowLockGatt never reports a connection for any MAC other than StandInLock.MAC, so
        // create itself is expected to time out.
        assertThrows(LockTimeoutException.class, () -> BleLockConnector.create(application, "00:11:22:33:44:55"));
    }
}
