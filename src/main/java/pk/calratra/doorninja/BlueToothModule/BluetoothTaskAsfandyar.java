/*
 * Runs on the task's background thread as a polling loop over flags that the BLE callbacks set.
 * Connecting is tried up to three times, each try waiting until discovery finishes or the device
 * drops. The password write and the reply read then each wait until their callback sets written or
 * reply. Every wait gives up after three seconds, so a silent lock ends in a failure instead of a
 * hang. Any failure is kept in the failure field for onPostExecute to route.
 */
package pk.calratra.doorninja.BlueToothModule;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.nio.charset.StandardCharsets;

import pk.calratra.doorninja.DoorKey;
import pk.calratra.doorninja.R;
import pk.calratra.doorninja.UnLockDoorTask;

/**
 * Opens a Bluetooth lock: the same schedule and expiry rules as the Wi-Fi unlock, then it connects
 * to the device named by the key's ssid, writes the key's password to the unlock characteristic and
 * reads the lock's answer. It always ends in onStateChanged or onStateChangedFailed.
 */
public class BluetoothTaskAsfandyar extends UnLockDoorTask {

    private static final String SERVICE = "4fafc201-1fb5-459e-8fcc-c5c9c331914a";
    private static final String UNLOCK_CHARACTERISTIC = "beb5483e-36e1-4688-b7f5-ea07361b26a8";
    private static final String REPLY_CHARACTERISTIC = "beb5483e-36e1-4688-b7f5-ea07361b26a9";
    /**
     * Worst case: 3 tries × 3000 ms = 9 s to connect, plus up to 3 s each for the write and the
     * read.
     */
    private static final int CONNECT_TRIES = 3;
    private static final int WAIT_MS = 3000;

    private final BluetoothLEHelper ble;
    private final DoorKey doorKey;
    /**
     * Volatile because the GATT callback thread sets them while doInBackground polls them.
     */
    private volatile boolean written, dropped;
    private volatile String reply;
    /**
     * Null means the unlock went through. Written on the background thread and read in
     * onPostExecute.
     */
    private IotaFailure failure;

    public BluetoothTaskAsfandyar(Context context, Activity activity, DoorKey doorKey) {
        super(context, doorKey);
        this.doorKey = doorKey;
        ble = new BluetoothLEHelper(activity);
    }

    @Override
    protected Void doInBackground(String... params) {
        // Not allowed or expired: onPostExecute reports it through onDisconnect.
        if (onPreConnect(params) == PROCESS_BREAK) return null;
        try {
            if (!connect()) {
                failure = new IotaFailure(IotaFailure.ERROR_UNABLE_TO_CONNECT, getString(R.string.unable_to_connect_lock));
                return null;
            }
            // The password is sent as ASCII bytes. If the write never succeeds, the wait simply
            // times out and the read still follows.
            ble.write(SERVICE, UNLOCK_CHARACTERISTIC, doorKey.getPassword().getBytes(StandardCharsets.US_ASCII));
            waitFor(() -> written);
            ble.read(SERVICE, REPLY_CHARACTERISTIC);
            waitFor(() -> reply != null);
            // Matching is by substring: a reply containing "Door Unlocked" or "LOCK" is recorded
            // as an unlock. "invalid_password" contains no uppercase "LOCK", so it reaches the
            // bad-auth branch. No reply, or any other text, becomes ERROR_MESSAGE.
            if (reply != null && (reply.contains("Door Unlocked") || reply.contains("LOCK"))) {
                recordUnlock(getContext());
            } else if (reply != null && reply.contains("invalid_password")) {
                failure = new IotaFailure(IotaFailure.ERROR_BAD_AUTH);
            } else {
                failure = new IotaFailure(IotaFailure.ERROR_MESSAGE, getString(R.string.unable_to_unlock));
            }
        } catch (Exception e) {
            // Any exception, including getRemoteDevice rejecting an ssid that is not a valid
            // address, is logged and reported as cannot connect.
            Crashlytics.logException(e);
            failure = new IotaFailure(IotaFailure.ERROR_UNABLE_TO_CONNECT, getString(R.string.unable_to_connect_lock));
        } finally {
            // The gatt is closed whether the unlock worked, failed or threw.
            ble.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A recorded failure goes to onConnectionFailed instead of the parent's success path.
        if (failure != null) {
            onConnectionFailed(failure);
        } else {
            super.onPostExecute(result);
        }
    }

    private boolean connect() {
        // The loop stops as soon as a try connects. Each try resets dropped, and connect closes
        // the previous try's gatt. The ssid is used as the device address.
        for (int i = 0; i < CONNECT_TRIES && !ble.isConnected(); i++) {
            dropped = false;
            ble.connect(ble.mBluetoothAdapter.getRemoteDevice(doorKey.ssid), new BleCallback() {
                @Override
                public void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // An unreachable device answers with a disconnect: no need to wait further.
                    dropped = newState == BluetoothProfile.STATE_DISCONNECTED;
                }

                @Override
                public void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        reply = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
                    }
                }

                @Override
                public void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    written = status == BluetoothGatt.GATT_SUCCESS;
                }
            });
            // Each try waits up to WAIT_MS for discovery to finish or for a disconnect.
            waitFor(() -> ble.isConnected() || dropped);
        }
        return ble.isConnected();
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Polls every 100 ms, so at most 30 sleeps, and returns quietly on timeout; callers recheck
     * the condition themselves.
     */
    private static void waitFor(Condition condition) {
        for (int waited = 0; waited < WAIT_MS && !condition.met(); waited += 100) {
            threadSleep(100);
        }
    }
}
