/*
 * Opens one GATT connection to a lock and runs request and reply exchanges over it. create starts
 * connectGatt with the connector itself as the callback, then blocks on the ready latch. The
 * callbacks start service discovery after a connect, keep the write characteristic, enable
 * notifications and then release the latch. send may fetch a session token first. exchange writes
 * a frame and waits on the replies queue, which onCharacteristicChanged fills from the Bluetooth
 * callback thread. The reply's first two bytes choose the response class, and the rest is parsed
 * into fields.
 */
package cn.jalsavel.lockprotocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One Bluetooth LE connection to a lock. A command's frame is written to the lock's write
 * characteristic, and the reply frame, command id then fields, comes back as a notification.
 * Both calls block, so they run on a worker thread.
 */
public class BleLockConnector extends BluetoothGattCallback {
    private static final String TAG = "BleLockConnector";
    public static final UUID SERVICE_UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb");
    private static final long TIMEOUT_MS = 5000;

    /**
     * Released only once notifications on the notify characteristic are enabled; create waits on
     * it and gives up after TIMEOUT_MS.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Filled on the Bluetooth callback thread and drained by exchange on the caller's thread; the
     * blocking queue hands frames between the two.
     */
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;

    private BleLockConnector() {
    }

    /**
     * Connects to the lock with this mac and finds its service.
     */
    public static BleLockConnector create(Context context, String mac) throws LockException {
        BleLockConnector connector = new BleLockConnector();
        // The callbacks use the gatt they are passed, so they do not depend on this field being
        // assigned yet.
        connector.gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .connectGatt(context, false, connector);
        try {
            // await returns false after 5 s without a release, for example when
            // onServicesDiscovered returned early on a missing service or on failed notify setup.
            if (connector.ready.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return connector;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers, then falls through to close and the timeout
            // exception.
            Thread.currentThread().interrupt();
        }
        // Releases the GATT client on both the timeout path and the interrupt path.
        connector.gatt.close();
        throw new LockTimeoutException("连接门锁超时: " + mac);
    }

    /**
     * Sends the command and returns its reply, of the class LockCommResponseMapper gives the
     * reply's command id. A command that needs a session token first gets one (command 1).
     */
    public LockCommResponse send(LockCommBase command) throws LockException {
        if (command.needSessionToken()) {
            // The token command adds no fields, so its frame is just the id bytes 0x00 0x01.
            LockCommResponse tokenResponse = exchange(new LockCommBase() {
                @Override
                public short getCmdId() {
                    return 1;
                }

                @Override
                public String getCmdName() {
                    return "getSessionToken";
                }
            });
            // The token reply's field 2 value is appended to the command's fields as field 0 by
            // setSessionToken.
            command.setSessionToken(tokenResponse.mKLVList.get(2).getValue());
        }
        return exchange(command);
    }

    /**
     * synchronized allows only one exchange at a time, so a queued reply belongs to the command
     * just written.
     */
    private synchronized LockCommResponse exchange(LockCommBase command) throws LockException {
        // Drops stale frames, such as a late reply to an earlier command that timed out, before
        // writing.
        replies.clear();
        Log.d(TAG, "send " + command.getCmdName());
        writeCharacteristic.setValue(command.toBytes());
        // The write returns false when it could not be started, for example while another GATT
        // operation is pending.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            throw new LockException("写入失败: " + command.getCmdName());
        }
        byte[] reply;
        try {
            // poll returns null after 5 s with nothing queued, which is reported as a timeout
            // below.
            reply = replies.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LockException("等待应答被中断");
        }
        if (reply == null) {
            throw new LockTimeoutException("门锁应答超时: " + command.getCmdName());
        }
        // At least two bytes are needed for the command id.
        if (reply.length < 2) {
            throw new LockException("数据帧不完整");
        }
        // Example: a reply starting 0x00 0x0E reads as id 14, and its fields are parsed from
        // offset 2.
        LockCommResponse response = LockCommResponseMapper.createResponse(
                (short) BitConverter.toLong(Arrays.copyOf(reply, 2)));
        response.mKLVList = KLVList.fromBytes(reply, 2);
        return response;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only a successful connect leads to discovery; a failure or a disconnect is ignored here,
        // so create simply times out.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        // Returning without releasing the latch makes create time out.
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            return;
        }
        writeCharacteristic = service.getCharacteristic(WRITE_UUID);
        // Notifications must be on before the first write, or no reply is ever queued.
        if (gatt.setCharacteristicNotification(service.getCharacteristic(NOTIFY_UUID), true)) {
            ready.countDown();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // offer does not block on this unbounded queue, so the Bluetooth thread is never held up.
        replies.offer(characteristic.getValue());
    }
}
