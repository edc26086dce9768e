/*
 * Shared Robolectric helpers for the activity tests. launch opens LockInfoActivity with a given
 * mac, token and permission state. idleUntil drives the main looper while Bluetooth and HTTP work
 * finishes on other threads. dialogText and text read what the screen shows. The test method start
 * chains them: it launches for StandInLock.MAC, waits until the loading dialog leaves its
 * in-progress texts, then prints the info row and the dialog's final text.
 */
package solvobex.jalsavel.cn.juossapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import lockstandin.StandInLock;
import solvobex.jalsavel.cn.juossapp.lockcheck.lockinfo.LockInfoActivity;

/**
 * Starts the app as its host would, under Robolectric: Bluetooth on, location permission granted,
 * LockInfoActivity launched for the stand-in lock. It is not one of the tests (surefire's names
 * leave it out); the README runs it with the tool server stand-in listening at
 * JsfEntity.TOOL_URL_API. The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Loading-dialog texts that mean the read or upload is still going on. start keeps waiting
     * while one of these is shown.
     */
    private static final List<String> PENDING = Arrays.asList("读取门锁信息..", "读取成功", "上传锁内信息");

    /**
     * Bluetooth is always switched on. Passing permitted as false leaves the location and
     * Bluetooth permissions ungranted, so the refusal path can be tested. The gateway extra is
     * always "-58". setup() takes the activity through create, start and resume before it is
     * returned.
     */
    public static LockInfoActivity launch(String mac, String token, boolean permitted) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockInfoActivity.class)
                .putExtra("macValue", mac).putExtra("gwValue", "-58").putExtra("token", token);
        return Robolectric.buildActivity(LockInfoActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper until done holds, for 15 s at most.
     */
    public static void idleUntil(BooleanSupplier done) {
        // The limit is wall-clock time, so a slow machine gets fewer rounds rather than more time.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs tasks queued on the main looper, such as results posted from the threads that
            // ShadowLockGatt starts 50 ms after each write.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives background threads and the HTTP servers time to work before the next
                // check. The 15 s limit therefore allows some hundreds of rounds at most.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop. A timeout then fails with "timed
        // out", while a condition that turned true in the last round passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog need not be the loading dialog. A dialog without a loadingMsg view
        // gives an empty text, just as having no dialog does.
        TextView msg = dialog == null ? null : dialog.findViewById(R.id.loadingMsg);
        return msg == null ? "" : msg.getText().toString();
    }

    public static String text(View view, int id) {
        // Fails with an exception if the id is absent or the view is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void start() {
        LockInfoActivity activity = launch(StandInLock.MAC, "host-token", true);
        // An empty text means no loading dialog has appeared yet, so the wait lasts until a
        // non-empty text outside PENDING shows.
        idleUntil(() -> !dialogText().isEmpty() && !PENDING.contains(dialogText()));
        View row = activity.findViewById(R.id.lockInfoView);
        for (int id : new int[]{R.id.macValueTv, R.id.gwValueTv, R.id.powerValueTv, R.id.pwdValueTv,
                R.id.lockTimeValueTv, R.id.timeDiffValueTv, R.id.romValueTv}) {
            // Prints each view's resource entry name, for example macValueTv, followed by the text
            // it shows.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + text(row, id));
        }
        System.out.println("loading dialog: " + dialogText());
    }
}
