/*
 * Drives LockInfoActivity end to end under Robolectric. StandInLock answers over Bluetooth, and a
 * ToolServer on a free local port answers HTTP. Each test opens the screen with AppHost's launch,
 * lets the first read and upload finish, presses a button, then waits with idleUntil. The wait
 * ends when the server's records (uploads, sheetResults, sheetExecRets, passwords) or the loading
 * dialog show the outcome. Error tests point JsfEntity.TOOL_URL_API at a raw HttpServer that
 * answers every request with one body, or stop that server so requests fail. Some results are
 * checked on the lock itself through a new BleLockConnector.
 */
package solvobex.jalsavel.cn.juossapp.lockcheck.lockinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solvobex.jalsavel.cn.juossapp.AppHost.dialogText;
import static solvobex.jalsavel.cn.juossapp.AppHost.idleUntil;
import static solvobex.jalsavel.cn.juossapp.AppHost.launch;
import static solvobex.jalsavel.cn.juossapp.AppHost.text;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.LockCommGetPwdInfo;
import cn.jalsavel.lockprotocol.LockCommGetPwdInfoResponse;
import cn.jalsavel.lockprotocol.LockCommSyncTime;
import cn.jalsavel.lockprotocol.LockCommSyncTimeResponse;
import lockstandin.StandInLock;
import solvobex.jalsavel.cn.juossapp.JsfEntity;
import solvobex.jalsavel.cn.juossapp.MainActivity;
import solvobex.jalsavel.cn.juossapp.R;
import toolstandin.ToolServer;

@RunWith(RobolectricTestRunner.class)
public class LockInfoActivityTest {
    /**
     * Records what the app sent: uploads, sheet results and issued passwords. The assertions read
     * these records.
     */
    private ToolServer server;
    private HttpServer fake;
    /**
     * The HTTP handler runs on the server's own thread while the test thread reads this list,
     * hence a copy-on-write list.
     */
    private final List<String> fakeRequests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // StandInLock's state is static, so each test starts from 76 %, two passwords and seven
        // logs.
        StandInLock.reset();
        // Port 0 lets the system pick a free port, and getPort reports it.
        server = new ToolServer(0);
        // TOOL_URL_API is a static field, so every test must set it again, or it would still point
        // at the previous test's server.
        JsfEntity.TOOL_URL_API = "http://localhost:" + server.getPort() + "/";
    }

    @After
    public void tearDown() {
        // Both servers are stopped so that their ports and threads do not outlive the test.
        server.stop();
        if (fake != null) {
            fake.stop(0);
        }
    }

    /** Points the app at a server that answers every request with this body. */
    private void answerEverythingWith(final String body) throws Exception {
        // Binds the loopback address on a free port. A backlog of 0 leaves the system default.
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            // Stores path and query, so a test can wait for an exact request such as a sheet
            // result with its parameters.
            fakeRequests.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact content length is sent before the body is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        // Later requests from the app go to this server instead of the ToolServer.
        JsfEntity.TOOL_URL_API = "http://localhost:" + fake.getAddress().getPort() + "/";
    }

    private LockInfoActivity openAndRead() {
        LockInfoActivity activity = launch(StandInLock.MAC, "t0k3n", true);
        // The first test reads the screen once the dialog shows 上传成功, so this wait covers both the
        // lock read and the first upload.
        idleUntil(() -> "上传成功".equals(dialogText()));
        return activity;
    }

    private static void click(LockInfoActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
    }

    /**
     * A press at y=10, a move to y=400 and a release within 100 ms. This is a 390-pixel downward
     * drag on the list, which the tests use to start a refresh.
     */
    private static void pullDown(ListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void openingReadsTheLockIntoTheRowAndUploadsItAndPullingDownReadsAgain() {
        LockInfoActivity activity = openAndRead();
        View row = activity.findViewById(R.id.lockInfoView);
        assertEquals(StandInLock.MAC, text(row, R.id.macValueTv));
        // The gateway extra "-58" from launch is shown with a "db" suffix.
        assertEquals("-58db", text(row, R.id.gwValueTv));
        // 76 is the battery level StandInLock.reset sets.
        assertEquals("76%", text(row, R.id.powerValueTv));
        assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.powerValueTv)).getCurrentTextColor());
        // reset leaves two passwords on the lock.
        assertEquals("2", text(row, R.id.pwdValueTv));
        // The shown difference carries a " (秒)" suffix, which is stripped before parsing.
        int diff = Integer.parseInt(text(row, R.id.timeDiffValueTv).replace(" (秒)", ""));
        // StandInLock's clock starts 300 s behind the phone. One second either way allows for the
        // read falling across a second boundary.
        assertTrue(diff <= -299 && diff >= -301);
        assertEquals("1.2.3", text(row, R.id.romValueTv));
        Map<String, String> upload = server.uploads.get(0);
        assertEquals("76", upload.get("quantity"));
        assertEquals("2", upload.get("pwdNum"));
        assertEquals("1.2.3", upload.get("romversion"));
        // The uploaded lock time must be the very text shown in the row.
        assertEquals(text(row, R.id.lockTimeValueTv), upload.get("lockTime"));

        StandInLock.setPower(9);
        // A pull refreshes the row, so the new power level of 9 must be read and uploaded again.
        // That makes two uploads in all.
        pullDown((ListView) row);
        idleUntil(() -> server.uploads.size() == 2 && "上传成功".equals(dialogText()));
        assertEquals("9%", text(row, R.id.powerValueTv));
        // The test expects 9 % in red where 76 % was black.
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.powerValueTv)).getCurrentTextColor());
    }

    @Test
    public void syncTimeSetsTheLocksClockAndReportsTheSheet() throws Exception {
        LockInfoActivity activity = openAndRead();
        click(activity, R.id.syncTimeBtn);
        // 1001 is the sheet id the test expects ToolServer to have issued. "1" is the result the
        // test expects for success.
        idleUntil(() -> server.sheetResults.containsKey("1001"));
        assertEquals("1", server.sheetResults.get("1001"));
        assertEquals("成功", dialogText());
        BleLockConnector connector = BleLockConnector.create(activity, StandInLock.MAC);
        // A time command without a time field only makes StandInLock report its clock, so this
        // reads the clock the button just set.
        LockCommSyncTimeResponse time = (LockCommSyncTimeResponse) connector.send(new LockCommSyncTime());
        // After the sync, lock and phone must agree to within a second, down from the initial 300
        // s gap.
        assertTrue(Math.abs(time.getDifferenceToLocal()) <= 1);
    }

    @Test
    public void openLockOpensItAndReportsTheSheet() {
        LockInfoActivity activity = openAndRead();
        click(activity, R.id.openLockBtn);
        idleUntil(() -> server.sheetResults.containsKey("1001"));
        assertEquals("1", server.sheetResults.get("1001"));
        assertEquals("成功", dialogText());
        // Seven logs from reset plus one for the opening.
        assertEquals(8, StandInLock.logCount());
    }

    @Test
    public void syncPwdStoresThePasswordShowsItAndConfirmsTheSheet() throws Exception {
        LockInfoActivity activity = openAndRead();
        click(activity, R.id.syncPwdBtn);
        // The wait ends when ToolServer has recorded an execution result for sheet 1001.
        idleUntil(() -> server.sheetExecRets.containsKey("1001"));
        ArrayList<View> found = new ArrayList<>();
        // Takes the one password ToolServer handed out. The dialog below must show its text
        // exactly once.
        String pwd = server.passwords.iterator().next();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, pwd, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        BleLockConnector connector = BleLockConnector.create(activity, StandInLock.MAC);
        // The two passwords from reset plus the one just stored.
        assertEquals(3, ((LockCommGetPwdInfoResponse) connector.send(new LockCommGetPwdInfo())).getCurrentAlreadyPwdCount());
    }

    @Test
    public void logUploadSendsTheRecordsFromTheServersIndexOn() {
        LockInfoActivity activity = openAndRead();
        click(activity, R.id.logUploadBtn);
        // The first upload came from opening the screen, so the log upload is the second.
        idleUntil(() -> server.uploads.size() == 2 && "成功".equals(dialogText()));
        Map<String, String> upload = server.uploads.get(1);
        // All seven records are sent, so splitting the list on commas gives seven parts.
        assertEquals(7, upload.get("logs").split(",").length);
        // The test expects the list to start with the record of log index 1.
        assertTrue(upload.get("logs").startsWith("[\"00000001"));
        // The log upload also carries the lock's battery level and password count.
        assertEquals("76", upload.get("quantity"));
        assertEquals("2", upload.get("pwdNum"));
        click(activity, R.id.logUploadBtn);
        idleUntil(() -> server.uploads.size() == 3);
        // No record was added since the last upload, so the test expects an empty list.
        assertEquals("[]", server.uploads.get(2).get("logs"));
        click(activity, R.id.openLockBtn);
        idleUntil(() -> server.sheetResults.containsKey("1001"));
        // Log uploads report no sheet result, so the opening is the only entry.
        assertEquals(1, server.sheetResults.size());
    }

    @Test
    public void searchOpensTheSearchScreenWhoseItemOpensLockInfoAndBarsFinishBothScreens() {
        LockInfoActivity activity = openAndRead();
        click(activity, R.id.searchBtn);
        // The click must store the lock's MAC in the static JsfEntity.MACADDRESS.
        assertEquals(StandInLock.MAC, JsfEntity.MACADDRESS);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, search).setup();
        MainActivity main = controller.get();
        ListView devices = main.findViewById(R.id.deviceListView);
        // ShadowLockScanner reports the lock on every scan, so the first row is its MAC.
        assertEquals(StandInLock.MAC, text(devices.getChildAt(0), android.R.id.text1));
        // The scan keeps running while the search screen is open.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        Intent lockInfo = shadowOf(main).getNextStartedActivity();
        assertEquals(LockInfoActivity.class.getName(), lockInfo.getComponent().getClassName());
        assertEquals(StandInLock.MAC, lockInfo.getStringExtra("macValue"));
        // barLeft in the custom action bar finishes the screen it belongs to.
        main.getSupportActionBar().getCustomView().findViewById(R.id.barLeft).performClick();
        assertTrue(main.isFinishing());
        controller.destroy();
        // Destroying the search screen must stop its scan.
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        activity.getSupportActionBar().getCustomView().findViewById(R.id.barLeft).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverFailuresShowTheirMessages() throws Exception {
        // An empty token makes the first read end with 缺少token，请重新登录 instead of an upload.
        LockInfoActivity activity = launch(StandInLock.MAC, "", true);
        idleUntil(() -> "缺少token，请重新登录".equals(dialogText()));
        click(activity, R.id.syncTimeBtn);
        // With no token, sync time shows the same text again, and ToolServer must not have issued
        // any sheet.
        idleUntil(() -> "缺少token，请重新登录".equals(dialogText()) && server.sheetIds.isEmpty());
        // A body that is not JSON must make the app show 数据格式异常.
        answerEverythingWith("<html>not json</html>");
        click(activity, R.id.openLockBtn);
        idleUntil(() -> "数据格式异常".equals(dialogText()));
        // With the server stopped, connections fail, and the dialog must show 请求服务器出错.
        fake.stop(0);
        click(activity, R.id.syncPwdBtn);
        idleUntil(() -> "请求服务器出错".equals(dialogText()));
    }

    @Test
    public void lockFailuresShowTheirTextAndReportTheSheetAsFailed() throws Exception {
        LockInfoActivity activity = openAndRead();
        // A success reply with sheet 77 whose setTimeCmd the test expects StandInLock to refuse.
        answerEverythingWith("{\"success\":true,\"data\":{\"ilockSheetId\":\"77\",\"setTimeCmd\":\""
                + new String(new char[48]).replace('\0', '0') + "VAAAAAAAAA==\"}}");
        click(activity, R.id.syncTimeBtn);
        // The refusal must be reported to the server as result 0 for sheet 77.
        idleUntil(() -> fakeRequests.contains("/ilockSheetResult?ilockSheetId=77&result=0"));
        // Code 2 is CMD_INVALID in StandInLock, and its ETYPE description must be shown.
        assertEquals(JsfEntity.ETYPE.getDescByCode(2), dialogText());

        // ShadowLockGatt never connects this MAC, so a new screen for it must end with 蓝牙连接超时.
        launch("00:11:22:33:44:55", "t0k3n", true);
        idleUntil(() -> "蓝牙连接超时".equals(dialogText()));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndEndsTheRefresh() {
        LockInfoActivity activity = launch(StandInLock.MAC, "t0k3n", true);
        // Bluetooth is switched off after the first read has started, so only the pull finds it
        // off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ListView list = activity.findViewById(R.id.lockInfoView);
        pullDown(list);
        // A header height of 0 is taken as the refresh having ended.
        idleUntil(() -> list.findViewById(R.id.refreshHeaderText).getLayoutParams().height == 0);
        // The app must ask the system to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedLocationLeadsToTheAppSettings() {
        LockInfoActivity activity = launch(StandInLock.MAC, "t0k3n", false);
        // Feeds a fine-location denial straight into the callback with request code 17, in place
        // of a real permission prompt.
        activity.onRequestPermissionsResult(17, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button of the dialog that follows must open the app's own settings
        // page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Without permission the lock is never read, so nothing is uploaded.
        assertTrue(server.uploads.isEmpty());
    }
}
