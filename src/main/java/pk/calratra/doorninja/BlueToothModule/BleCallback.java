/*
 * Empty handlers, one for each GATT event that BluetoothLEHelper forwards: connection state,
 * service discovery, characteristic change, read and write. Each receives the gatt together with
 * the status or characteristic from the system callback.
 */
package pk.calratra.doorninja.BlueToothModule;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The GATT events that BluetoothLEHelper hands on; override the ones of interest.
 */
public class BleCallback {

    /**
     * For a connect, this runs after BluetoothLEHelper has already started service discovery.
     */
    public void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    }

    public void onBleServiceDiscovered(BluetoothGatt gatt, int status) {
    }

    public void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    public void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }
}
