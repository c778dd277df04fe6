/*
 * Runs one BLE unlock exchange with the device at a given address: connect, write the command
 * bytes, then read a reply and show it. doInBackground calls ConnectDevice, which starts a
 * connection and sleeps, retrying until the link is marked connected or three tries are spent.
 * SendCommand then writes and polls CurrentStatus until the write or disconnect callback moves it
 * on. Only the callbacks built in bleCallbacks move CurrentStatus past CONNECTING and COMMANDSENT,
 * and the read callback disconnects once the reply is shown.
 */
package pk.calratra.doorninja.BlueToothModule;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import pk.calratra.doorninja.DoorKey;

/**
 * All connection and write work runs from doInBackground, off the thread that invokes execute(),
 * and ends once the connect retries and the write wait have ended. doInBackground yields null.
 */
public class IotaConnectBleTask  extends AsyncTask<String, String, Boolean> {

    Activity Act;
    private ArrayList<BluetoothLE> FoundDevice = new ArrayList<BluetoothLE>();
    /**
     * Number of connect attempts made so far; attempts are allowed while it is at most 2, which
     * gives three in all.
     */
    private int ConnectionTryCount =0;
    /**
     * Written by the callbacks and read by the sleeping loops in ConnectDevice and SendCommand;
     * volatile makes each callback's write visible to the polling thread.
     */
    private volatile String CurrentStatus = "";
    private DoorKey doorKey;
    BluetoothLEHelper ble;
    String BleDeviceAddress;

    public IotaConnectBleTask(Activity activity, String deviceAddress, String dData)
    {
        Act = activity;
        // The helper's adapter later resolves BleDeviceAddress into a device, and the helper
        // performs every connect, write, read and disconnect.
        ble = new BluetoothLEHelper(activity);
        BleDeviceAddress = deviceAddress;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Log.d("Async Task","doInBackground Function Started");
        ConnectDevice();
        Log.d("Async Task","doInBackground Function End");
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d("Async Task","onPostExecute Function End");
    }

    /**
     * Each call makes one attempt and then waits 2 s. A missed connection recurses, so the worst
     * case is three attempts and about 6 s: the count goes 1, 2, 3, and the fourth call logs a
     * failure after 3 tries.
     */
    private void ConnectDevice()
    {
        if(ConnectionTryCount<=2) {
            BluetoothDevice device = ble.mBluetoothAdapter.getRemoteDevice(BleDeviceAddress);
            // Each attempt builds a fresh callback object, and all of them set the CurrentStatus
            // field of this one task.
            ble.connect(device, bleCallbacks());
            CurrentStatus ="CONNECTING";
            ConnectionTryCount++;
            Log.d("Connection","Connection Started! Try = "+ConnectionTryCount);
            try {
                Thread.sleep(2000);
                // The status is checked once, after the full sleep, so only a connection reported
                // within those 2 s leads to the write on this attempt.
                if(CurrentStatus=="CONNECTED")
                {
                   SendCommand();
                }
                else
                {
                    ConnectDevice();
                }


            } catch (InterruptedException e) {
                // An interrupted sleep ends the flow here, with no write and no further retry.
                e.printStackTrace();
            }
        }
        else
        {
            Log.d("Process Failed","Device Connection Failure after "+ConnectionTryCount+" tries");
        }
    }
    private void SendCommand()
    {
        if (ble.isConnected()) {

                byte[] finalMessage = "OPEN".getBytes();
                // The status is set before the write, so a write callback that fires during the
                // call is not overwritten by this assignment.
                CurrentStatus="COMMANDSENT";
                // The first argument names the service and the second names the characteristic
                // that receives the command bytes.
                ble.write("4fafc201-1fb5-459e-8fcc-c5c9c331914a", "beb5483e-36e1-4688-b7f5-ea07361b26a8", finalMessage);
                Log.d("Unlock Command","DoorUnlock Command Sent!");
                // Only onBleWrite or a disconnect ends this wait by changing CurrentStatus. It polls
                // every 500 ms with no limit on the number of rounds.
                while(CurrentStatus=="COMMANDSENT") {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // COMMANDFAILED or DISCONNECTED skips the read, and the task then ends with no
                // reply.
                if(CurrentStatus=="COMMANDSUCCESS")
                {
                    Log.d("Unlock Command","DoorUnlock Command Sent Complete");
                    // Reads a second characteristic of the same service; the reply arrives in
                    // onBleRead.
                    ble.read("4fafc201-1fb5-459e-8fcc-c5c9c331914a", "beb5483e-36e1-4688-b7f5-ea07361b26a9");
                    Log.d("Read Command","Read Command Sent");

                }


        }
        else
        {
            Log.d("Command Failed","Ble not Connected!");
        }
    }

    private BleCallback bleCallbacks() {

        return new BleCallback() {
            @Override
            public void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onBleConnectionStateChange(gatt, status, newState);

                // Only the connected and disconnected states change CurrentStatus; any other state
                // leaves it unchanged.
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    Log.d("Connection","Connection Successful!");
                    CurrentStatus="CONNECTED";

                }
                // A disconnect also ends the write wait in SendCommand.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("Connection","Connection Disconnected!");
                    CurrentStatus="DISCONNECTED";
                }
            }

            @Override
            public void onBleServiceDiscovered(BluetoothGatt gatt, int status) {
                super.onBleServiceDiscovered(gatt, status);

                // A failed discovery is only logged; CurrentStatus is unchanged, so the connect
                // and write flow goes on regardless.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("Ble ServiceDiscovered", "onServicesDiscovered received: " + status);
                    return;
                }
            }

            @Override
            public void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onBleCharacteristicChange(gatt, characteristic);
                Log.i("BluetoothLEHelper", "onCharacteristicChanged Value: " + Arrays.toString(characteristic.getValue()));
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onBleRead(gatt, characteristic, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    String received = null;
                    Log.d("TAG",Arrays.toString(characteristic.getValue()));
                    try {
                        // Bytes are decoded as US-ASCII; any byte above 127 becomes a replacement
                        // character in the text.
                        received = new String(characteristic.getValue(),  "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d("Received String = ",received);
                    final String receivedText = received;
                    // The toast is posted to the activity's UI thread, the thread Android requires
                    // for showing a Toast.
                    Act.runOnUiThread(() -> {
                        Toast.makeText(Act, "onCharacteristicRead : " + receivedText, Toast.LENGTH_SHORT).show();

                    });

                    // The link is closed once the reply has been shown, which ends the exchange.
                    ble.disconnect();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onBleWrite(gatt, characteristic, status);
                // Any write callback releases the wait loop in SendCommand; only a successful write
                // leads on to the read.
                CurrentStatus = status == BluetoothGatt.GATT_SUCCESS ? "COMMANDSUCCESS" : "COMMANDFAILED";
                Log.d("Read Command","Read Command Sent");
            }
        };
    }


}
