/*
 * Stand-in for the door lock's Bluetooth LE side, for Robolectric tests: the lock's GATT service
 * (4fafc201-…914a) played through Robolectric's shadow Bluetooth classes. It keeps the lock's
 * current password and answers as the lock does:
 *   write …26a8 = password      → read …26a9 gives "Door Unlocked" or "invalid_password";
 *   write …2610 = "old_new"     → read …2611 gives "password_set" (the password is now "new") or
 *                                  "invalid_password".
 * As on a phone, the GATT events reach the app a little later (20 ms) and in order on one thread of
 * their own, and none after the app has closed the connection. A device that is out of range answers
 * a connection attempt with GATT error 133 and STATE_DISCONNECTED.
 * Use: BleLock.at(mac, password) or BleLock.absent(mac) before the app connects to that address;
 * droppingOnWrite() and failingReads() make a lock in range lose the link or its answers.
 */
package stubs.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public final class BleLock {

    private static final String BASE = "beb5483e-36e1-4688-b7f5-ea07361b";
    private static final UUID SERVICE = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914a");
    private static final UUID UNLOCK = UUID.fromString(BASE + "26a8");
    private static final UUID UNLOCK_REPLY = UUID.fromString(BASE + "26a9");
    private static final UUID CHANGE = UUID.fromString(BASE + "2610");
    private static final UUID CHANGE_REPLY = UUID.fromString(BASE + "2611");
    /** GATT_ERROR, what Android reports when a device cannot be reached. */
    private static final int GATT_ERROR = 133;

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ble-lock");
        t.setDaemon(true);
        return t;
    });
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private volatile String password;
    private volatile ShadowBluetoothGatt gatt;
    private volatile boolean dropOnWrite, failReads;

    private BleLock(String password) {
        this.password = password;
        for (UUID uuid : new UUID[]{UNLOCK, CHANGE}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        for (UUID uuid : new UUID[]{UNLOCK_REPLY, CHANGE_REPLY}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ));
        }
    }

    /** A lock in range at this MAC address, opened by this password. */
    public static BleLock at(String mac, String password) {
        BleLock lock = new BleLock(password);
        device(mac).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            lock.gatt = shadow;
            shadow.setGattCallback(lock.new Link(shadow, shadow.getGattCallback()));
            shadow.addDiscoverableService(lock.service);
            lock.later(shadow, () -> shadow.notifyConnection(mac));
        });
        return lock;
    }

    /** No lock answers at this MAC address. */
    public static void absent(String mac) {
        BleLock none = new BleLock(null);
        device(mac).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            none.later(shadow, () -> shadow.getGattCallback()
                    .onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
        });
    }

    /** The lock acts on a write, but the link drops before the app hears the write completed. */
    public BleLock droppingOnWrite() {
        dropOnWrite = true;
        return this;
    }

    /** Every read of the lock ends in a GATT error. */
    public BleLock failingReads() {
        failReads = true;
        return this;
    }

    /** The lock's current password. */
    public String password() {
        return password;
    }

    /** True while an app holds a connection to the lock. */
    public boolean connected() {
        ShadowBluetoothGatt current = gatt;
        return current != null && current.isConnected();
    }

    private static ShadowBluetoothDevice device(String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return shadowOf(device);
    }

    /** Runs an event a little later on the radio thread, unless the app has closed the connection. */
    private void later(ShadowBluetoothGatt gatt, Runnable event) {
        radio.execute(() -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            if (!gatt.isClosed()) event.run();
        });
    }

    /** Answers a command written to the lock by setting the matching reply characteristic. */
    private void answer(UUID command, String text) {
        String reply;
        if (command.equals(UNLOCK)) {
            reply = text.equals(password) ? "Door Unlocked" : "invalid_password";
            service.getCharacteristic(UNLOCK_REPLY).setValue(reply.getBytes(StandardCharsets.US_ASCII));
        } else if (command.equals(CHANGE)) {
            if (text.startsWith(password + "_")) {
                password = text.substring(password.length() + 1);
                reply = "password_set";
            } else {
                reply = "invalid_password";
            }
            service.getCharacteristic(CHANGE_REPLY).setValue(reply.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** Sits between the shadow GATT and the app's callback: the lock acts on writes, the app hears later. */
    private final class Link extends BluetoothGattCallback {
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;

        Link(ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.shadow = shadow;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later(shadow, () -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(shadow, () -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            answer(characteristic.getUuid(), new String(shadow.getLatestWrittenBytes(), StandardCharsets.US_ASCII));
            later(shadow, dropOnWrite ? () -> app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED)
                    : () -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            later(shadow, () -> app.onCharacteristicRead(gatt, characteristic, failReads ? GATT_ERROR : status));
        }
    }
}
