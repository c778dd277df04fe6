package pk.calratra.doorninja.BlueToothModule;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned Bluetooth LE device.
 */
public class BluetoothLE {
    public String name;
    public String macAddress;
    public int rssi;
    public BluetoothDevice device;
}
