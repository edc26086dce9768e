// Stand-in: the lock's Bluetooth LE connection under Robolectric (see README).
package lockstandin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import cn.jalsavel.lockprotocol.BleLockConnector;

/**
 * Robolectric shadow of BluetoothGatt that is the stand-in lock's radio, registered for every
 * run in robolectric.properties. A connection to StandInLock.MAC connects, shows the lock's
 * service and answers each write through the app's own BluetoothGattCallback; any other mac
 * never connects.
 */
@Implements(BluetoothGatt.class)
public class ShadowLockGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (!StandInLock.MAC.equalsIgnoreCase(gatt.getDevice().getAddress())) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(BleLockConnector.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleLockConnector.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(BleLockConnector.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        addDiscoverableService(service);
        allowCharacteristicNotification(notify);
        later(() -> notifyConnection(StandInLock.MAC));
    }

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeIncomingCharacteristic(characteristic);
        final byte[] reply = StandInLock.answer(characteristic.getValue());
        later(() -> {
            notify.setValue(reply);
            getGattCallback().onCharacteristicChanged(gatt, notify, reply);
        });
        return written;
    }

    private static void later(Runnable action) {
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }
}
