// Stand-in: the lock's advertising under Robolectric (see README).
package lockstandin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/**
 * Robolectric shadow of BluetoothLeScanner for the stand-in lock: it advertises, so every scan
 * that starts sees its address.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowLockScanner extends ShadowBluetoothLeScanner {

    @Override
    @Implementation
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        addScanResult(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInLock.MAC),
                null, -60, 0));
        super.startScan(filters, settings, callback);
    }
}
