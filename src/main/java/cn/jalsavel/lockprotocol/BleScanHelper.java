/*
 * Starts and stops Bluetooth LE scanning and logs the address of each device found. The SDK level
 * picks the path: API 21 and up use BluetoothLeScanner, older versions use
 * BluetoothAdapter.startLeScan. startBleScan and stopBleScan are the entry points, and each
 * catches and prints any exception. The scanner, adapter and callbacks are kept in fields so that
 * a later stop passes the same callback object the start registered. Calling stop before start
 * only logs. getInstance hands out one lazily created shared instance.
 */
package cn.jalsavel.lockprotocol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class BleScanHelper {
    private final String TAG = "BleScanHelper";
    /**
     * Declared volatile so the unlocked first check in getInstance sees a fully constructed
     * object.
     */
    private static volatile BleScanHelper instance = null;
    private final int scanTimeout = 6000;

    private BluetoothLeScanner leScanner;

    public BleScanHelper() {
    }

    @TargetApi(21)
    public static BleScanHelper getInstance() {
        if (instance == null) {
            synchronized (BluetoothLeScanner.class) {
                // Checked again under the lock, so two threads that both passed the first check
                // still create only one instance.
                if (instance == null) {
                    instance = new BleScanHelper();
                }
            }
        }
        return instance;
    }

    public void startBleScan() {
        try {
            // LOLLIPOP is API 21, the first level with BluetoothLeScanner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d(TAG, "安卓版本5.0以上");
                //android 5.0以上扫描设备
                startScanApi21();
            } else {
                Log.d(TAG, "安卓版本5.0以下");
                //android 5.0以下扫描设备
                startLegacyScan();
            }
        } catch (Exception e) {
            // The exception is printed and dropped, so the caller gets no sign that the scan
            // failed to start.
            e.printStackTrace();
        }
    }

    public void stopBleScan() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d(TAG, "安卓版本5.0以上");
                //android 5.0以上停止扫描
                stopScanApi21();
            } else {
                Log.d(TAG, "安卓版本5.0以下");
                //android 5.0以下停止扫描
                stopLegacyScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //#region===========API 21扫描
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanApi21() {
        // fetch BluetoothLeScanner from Adapter
        leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // start the scan
        leScanner.startScan(scanCallback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScanApi21() {
        // leScanner is only set by startScanApi21, so a stop without an earlier start skips the
        // scanner call.
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
        Log.d(TAG, "停止扫描");
    }

    /**
     * This single callback object is used for every start and stop; the scanner identifies which
     * scan to stop by this instance.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onScanResult(int callbackType, ScanResult result) {


            // Only the MAC address is logged; no result is stored or passed on.
            Log.d(TAG, result.getDevice().getAddress());

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results and scan failures go to the default ScanCallback handling, so no
            // failure reaches this class.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
    //#endregion

    //#region===========5.0以前版本 扫描

    BluetoothAdapter adapter;
    LeScanCallbackImpl leScanCallback;

    private void startLegacyScan() {
        try {


            // Fetched again on each start; stopLegacyScan uses whichever adapter was stored last.
            adapter = BluetoothAdapter.getDefaultAdapter();
            // One callback serves every start, so stopLegacyScan stops the scan that it started.
            if (leScanCallback == null) {
                leScanCallback = new LeScanCallbackImpl();
            }
            adapter.startLeScan(leScanCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopLegacyScan() {
        try {
            // A null adapter means the legacy start never ran, so there is no scan to stop.
            if (adapter != null) {
                Log.d(TAG, "停止扫描");
                adapter.stopLeScan(leScanCallback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //实现手机扫描
    private class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Only the address is used; rssi and scanRecord are ignored.
            Log.d(TAG, device.getAddress());

        }
    }
    //#endregion
}
