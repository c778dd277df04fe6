/*
 * Holds at most one GATT connection: connect closes any previous one, opens a new one, starts
 * service discovery as soon as the link is up and forwards every event to the caller's
 * BleCallback. The connected flag turns true only after discovery succeeds and is cleared on any
 * disconnect. write and read look the characteristic up by service and characteristic UUID strings
 * and do nothing if it is not found. They only start the operation, so callers learn the outcome
 * from onBleWrite or onBleRead.
 */
package pk.calratra.doorninja.BlueToothModule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * Connects to one Bluetooth LE device, discovers its services, reads and writes characteristics,
 * and hands the GATT events on to a BleCallback.
 */
public class BluetoothLEHelper {

    /**
     * Taken from the BluetoothManager, or the default adapter when no manager is returned. It is
     * public so callers can turn an address into a BluetoothDevice.
     */
    public BluetoothAdapter mBluetoothAdapter;
    private final Activity activity;
    private BluetoothGatt gatt;
    /**
     * Volatile because the GATT callback thread writes it while another thread polls isConnected.
     */
    private volatile boolean connected;

    public BluetoothLEHelper(Activity activity) {
        this.activity = activity;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? BluetoothAdapter.getDefaultAdapter() : manager.getAdapter();
    }

    public void connect(BluetoothDevice device, final BleCallback callback) {
        // Closing the previous gatt first keeps only one connection open.
        disconnect();
        // autoConnect false makes a direct connection attempt instead of waiting for the device in
        // the background.
        gatt = device.connectGatt(activity, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery starts at once; connected stays false until onServicesDiscovered
                    // reports success.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A dropped link clears the flag before the callback hears of it, so waiters
                    // see the drop.
                    connected = false;
                }
                callback.onBleConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A failed discovery leaves the helper counted as not connected even though the
                // link is up.
                connected = status == BluetoothGatt.GATT_SUCCESS;
                callback.onBleServiceDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                callback.onBleRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                callback.onBleWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                callback.onBleCharacteristicChange(gatt, characteristic);
            }
        });
    }

    /**
     * True once the device is connected and its services are known.
     */
    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
        // disconnect is followed by close to release the gatt, and the field is nulled so later
        // read and write calls become no-ops.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * The value is set on the characteristic before the write is queued; a missing service or
     * characteristic skips the write with no callback.
     */
    public void write(String serviceUuid, String characteristicUuid, byte[] data) {
        BluetoothGattCharacteristic characteristic = characteristic(serviceUuid, characteristicUuid);
        if (characteristic != null) {
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public void read(String serviceUuid, String characteristicUuid) {
        BluetoothGattCharacteristic characteristic = characteristic(serviceUuid, characteristicUuid);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    private BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
        // A local copy is read once, so a concurrent disconnect that nulls the field cannot change
        // it between the null check and getService.
        BluetoothGatt current = gatt;
        // UUID.fromString throws IllegalArgumentException for a malformed string.
        BluetoothGattService service = current == null ? null : current.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }
}
