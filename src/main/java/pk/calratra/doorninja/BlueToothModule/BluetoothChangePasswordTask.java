/*
 * Changes a door lock's password over Bluetooth LE from a background thread. The worker connects
 * to the device whose address is in doorKey.ssid and tells the delegate on the main thread that it
 * is connected. It then blocks on a latch until setNewPassword supplies the new password, writes
 * "old_new" as bytes to a characteristic, reads a reply string back and turns it into taskStatus.
 * The BLE callbacks run on another thread and update the volatile CurrentStatus, which the worker
 * polls between sleeps, and each phase (connect, write, read) gets up to three attempts.
 * onPostExecute disconnects and reports taskStatus, while onCancelled disconnects and reports
 * PASSWORD_CANCELED.
 */
package pk.calratra.doorninja.BlueToothModule;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;


import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import pk.calratra.doorninja.ChangeDoorLockPasswordTask;
import pk.calratra.doorninja.DoorKey;

public class BluetoothChangePasswordTask extends ChangeDoorLockPasswordTask {

    private static final int DIALOG = 6;

    BluetoothLEHelper ble;
    /**
     * Written by the BLE callback thread and read by the polling worker thread, hence volatile.
     */
    private volatile String CurrentStatus = "TRY_CONNECTION";
    private String oldPassword;
    private String newPassword;
    /**
     * These counters are never reset, so across all its retries one task instance gets about three
     * attempts per phase.
     */
    private int ConnectionTryCount = 0, SendCommandTryCount = 0, ReadStatusTryCount = 0;
    private String ReadString = "";
    /**
     * Starts as cancelled and is overwritten only by the outcomes set in doInBackground.
     */
    private int taskStatus = PASSWORD_CANCELED;
    private DoorKey doorKey;
    /**
     * Created only after a successful connection, so setNewPassword relies on the connection
     * having succeeded first.
     */
    private CountDownLatch WaitForPasswordChange;

    public BluetoothChangePasswordTask(Context context, Activity activity, DoorKey doorKey) {
        super(context, doorKey);
        this.doorKey = doorKey;
        ble = new BluetoothLEHelper(activity);
    }

    /**
     * An interrupt, such as the one from cancel(true), only ends the sleep early, and the caller
     * keeps running afterwards.
     */
    public static void threadSleep(int time_milli_seconds) {
        Log.i("NetStateCheck", "wait milli seconds: " + time_milli_seconds);
        try {
            Thread.sleep(time_milli_seconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(String... params) {
        if (ConnectBLEDevice()) {
            Log.d("Device Status", "Connected!");
            if (getDelegate() != null) {
                // Marks the status cancelled, but the connection notice below is still posted.
                if (isCancelled()) {
                    taskStatus = PASSWORD_CANCELED;
                }
                // The delegate is called on the main looper because doInBackground runs off the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    ChangeDoorLockPasswordTask.IDoorLockPasswordChanged delegate = getDelegate();
                    if (delegate != null)
                        delegate.onDeviceConnected(DEVICE_CONNECTED);
                });
            }
            // The worker waits here until setNewPassword counts the latch down; an interrupt also
            // releases it, and the isCancelled check below then catches a cancelled task.
            WaitForPasswordChange = new CountDownLatch(1);
            try {
                WaitForPasswordChange.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (isCancelled()) {
                taskStatus = PASSWORD_CANCELED;
            } else if (SendAndCheckCommand()) {
                Log.d("Device Status", "Command Sent Successfully!");
                if (ReadCommandFromBLE()) {
                    Log.d("Device Status", "Read Command Sent Successfully!");
                    // A reply of "password_set" stores the new password and marks the key
                    // UNLOCKED, "invalid_password" maps to OLD_PASSWORD_INVALID, and any other
                    // reply maps to UNABLE_TO_CONNECT_LOCK.
                    if (ReadString.equals("password_set")) {
                        doorKey.lockState = UNLOCKED;
                        taskStatus = PASSWORD_CHANGED;
                        savePassword(getContext(), doorKey, newPassword);
                    } else if (ReadString.equals("invalid_password")) {
                        taskStatus = OLD_PASSWORD_INVALID;
                    } else {
                        Log.d("Device Status", "Some Other Error!");
                        FailedToConnect(UNABLE_TO_CONNECT_LOCK);
                    }
                } else {
                    Log.d("Device Status", "Read Command Sent not send!");
                    FailedToConnect(UNABLE_TO_CONNECT_LOCK);
                }
            } else {
                Log.d("Device Status", "Failed to Send Command!");
                FailedToConnect(UNABLE_TO_CONNECT_LOCK);
            }
        } else {
            Log.d("Device Status", "Not Connected!");
            FailedToConnect(UNABLE_TO_CONNECT_LOCK);
        }
        return null;
    }

    /**
     * Releases the waiting worker, so newPassword is set before the worker reads it to build the
     * command.
     */
    @Override
    public void setNewPassword(String password) {
        this.newPassword = password;
        WaitForPasswordChange.countDown();
    }

    private void FailedToConnect(int status) {
        // Called in doInBackground: onPostExecute tells the delegate, on the main thread.
        taskStatus = status;
    }

    /**
     * Waits 1000 ms before disconnecting and 700 ms after, then marks the key LOCKED, dismisses
     * the dialog and reports taskStatus with the new password.
     */
    private void DisconnectDevice() {
        threadSleep(1000);
        ble.disconnect();
        threadSleep(700);
        doorKey.lockState = LOCKED;
        dismissDialog(getProgressDialog());
        ChangeDoorLockPasswordTask.IDoorLockPasswordChanged onPostDelegate = getDelegate();
        if (onPostDelegate != null) {
            onPostDelegate.onPasswordChanged(taskStatus, newPassword);
        } else {
            Log.d("NetStateCheck", "onPostDelegate is null");
        }
    }

    /**
     * The base method is not called here, so its progress-view hiding does not run; the dialog is
     * dismissed inside DisconnectDevice instead.
     */
    @Override
    protected void onPostExecute(Void aVoid) { // as async task is finished I will disconnect device and give callback to main thread
        DisconnectDevice();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        ble.disconnect();
        ChangeDoorLockPasswordTask.IDoorLockPasswordChanged onPostDelegate = getDelegate();
        if (onPostDelegate != null) {
            // Always reports PASSWORD_CANCELED, whatever taskStatus holds, and newPassword is
            // still null if the task was cancelled before setNewPassword ran.
            onPostDelegate.onPasswordChanged(PASSWORD_CANCELED, newPassword);
        } else {
            Log.d("NetStateCheck", "onPostDelegate is null");
        }
    }

    /**
     * Trace: the first ConnectBLE sets the count to 1, and while the status is CONNECTING each 1.5
     * s poll either returns true on success or reconnects (count 2, then 3). After the third
     * attempt's poll the count of 3 exceeds 2, so it gives up after about 4.5 s. A DISCONNECTED
     * status ends the loop at once, and false is returned.
     */
    private boolean ConnectBLEDevice() {
        // publish message to show message on UI
        publishProgress("delegate", ENCRYPTING, "100");
        ConnectBLE();
        if (CurrentStatus != "CONNECTION_SUCCESSFUL") {
            while (CurrentStatus == "CONNECTING") {
                threadSleep(1500);
                if (CurrentStatus == "CONNECTION_SUCCESSFUL") {
                    Log.d("ConnectionSuccess", "Connected Successfully!");
                    return true;
                } else if (ConnectionTryCount > 2) {
                    Log.d("ConnectionError", "Connection Failed After 3 Tries");
                    break;
                } else {
                    ConnectBLE();
                }
            }
            return false;
        } else {
            Log.d("ConnectionSuccess", "Connected Successfully!");
            return true;
        }
    }

    private void ConnectBLE() {
        Log.d("SSID: ", doorKey.ssid);
        // The ssid field is used as the device's Bluetooth address, and getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        BluetoothDevice remoteDevice = ble.mBluetoothAdapter.getRemoteDevice(doorKey.ssid);
        CurrentStatus = "CONNECTING";
        // Each attempt registers a fresh callback object.
        ble.connect(remoteDevice, bleCallbacks());
        ConnectionTryCount++;
        Log.d("ConnectionTry", "Connection Try Count = " + String.valueOf(ConnectionTryCount));
    }

    // send the password change command to ble and check whether command was sent successfully, if successfully it returns true on success
    private boolean SendAndCheckCommand() {
        // Same polling scheme as the connect step, checking every 100 ms with at most three
        // writes. If the device is not connected, the status never becomes CHANGE_COMMAND_SENT, so
        // the loop is skipped and false is returned.
        SendCommandToBle();
        if (CurrentStatus != "CHANGE_COMMAND_SUCCESSFUL") {
            while (CurrentStatus == "CHANGE_COMMAND_SENT") {
                threadSleep(100);
                if (CurrentStatus == "CHANGE_COMMAND_SUCCESSFUL") {
                    Log.d("CommandSuccess", "Command Sent  Successfully!");
                    return true;
                } else if (SendCommandTryCount > 2) {
                    Log.d("CommandSendError", "Failed to Send Command. After 3 Tries");
                    break;
                } else {
                    SendCommandToBle();
                }
            }
            return false;
        } else {
            Log.d("CommandSuccess", "Command Sent Successfully!");
            return true;
        }

    }

    private boolean SendCommandToBle() {
        boolean returnStatus = false;
        if (ble.isConnected()) {
            // The key is shown as UNLOCKING while the change is in flight; DisconnectDevice later
            // sets it to LOCKED.
            doorKey.lockState = UNLOCKING;
            oldPassword = doorKey.getPassword();
            // For example, old "1234" and new "5678" give "1234_5678", encoded with the platform's
            // default charset.
            String combined = oldPassword + "_" + newPassword;
            byte[] combinedBytes = combined.getBytes();
            CurrentStatus = "CHANGE_COMMAND_SENT";
            // Writes to one characteristic of the service; the status is later read from a
            // different characteristic in the same service.
            ble.write("4fafc201-1fb5-459e-8fcc-c5c9c331914a", "beb5483e-36e1-4688-b7f5-ea07361b2610", combinedBytes);
            SendCommandTryCount++;
            returnStatus = true;
        } else {
            Log.d("Command Failed", "Ble not Connected!");
        }
        return returnStatus;
    }

    private BleCallback bleCallbacks() {

        return new BleCallback() {

            @Override
            public void onBleConnectionStateChange(BluetoothGatt gatt,
                                                   int status, int newState) {
                super.onBleConnectionStateChange(gatt, status, newState);

                // A connect moves the poll loop to success, and a disconnect makes the connect
                // loop stop waiting.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    CurrentStatus = "CONNECTION_SUCCESSFUL";


                }
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    CurrentStatus = "DISCONNECTED";
                }
            }


            @Override
            public void onBleServiceDiscovered(BluetoothGatt gatt, int status) {
                super.onBleServiceDiscovered(gatt, status);


            }

            @Override
            public void onBleCharacteristicChange(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic) {
                super.onBleCharacteristicChange(gatt, characteristic);

            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onBleRead(BluetoothGatt gatt,
                                  BluetoothGattCharacteristic characteristic, int status) {
                super.onBleRead(gatt, characteristic, status);
                // Only successful reads update the reply, which is decoded as US-ASCII.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("TAG", Arrays.toString(characteristic.getValue()));
                    String tmp = null;

                    try {
                        tmp = new String(characteristic.getValue(), "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d("Received String = ", tmp);
                    ReadString = tmp;
                    CurrentStatus = "READ_STATUS_COMMAND_SUCCESSFUL";
                    // This sleep runs on the callback thread, not on the worker.
                    threadSleep(100);
                }
            }

            @Override
            public void onBleWrite(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic, int status) {
                super.onBleWrite(gatt, characteristic, status);

                // A successful write confirmation is what ends the write loop in
                // SendAndCheckCommand.
                if (status == BluetoothGatt.GATT_SUCCESS) CurrentStatus = "CHANGE_COMMAND_SUCCESSFUL";
            }


        };


    }

    private boolean ReadCommandFromBLE() {
        // Mirrors SendAndCheckCommand, polling every 100 ms for the read callback, with at most
        // three read requests.
        FireReadCommand();
        if (CurrentStatus != "READ_STATUS_COMMAND_SUCCESSFUL") {
            while (CurrentStatus == "READ_STATUS_COMMAND_SENT") {
                threadSleep(100);

                if (CurrentStatus == "READ_STATUS_COMMAND_SUCCESSFUL") {
                    Log.d("ReadCommandSuccess", "Command Red Successfully!");
                    return true;
                } else if (ReadStatusTryCount > 2) {
                    Log.d("ReadSendError", "Failed to Read Command. After 3 Tries");
                    break;
                } else {
                    FireReadCommand();
                }
            }
            return false;
        } else {
            Log.d("ReadCommandSuccess", "Command Red Successfully!");
            return true;
        }

    }

    private void FireReadCommand() {
        // publish message to show message on UI
        publishProgress("delegate", AUTHENTICATING, "80");
        CurrentStatus = "READ_STATUS_COMMAND_SENT";
        ble.read("4fafc201-1fb5-459e-8fcc-c5c9c331914a", "beb5483e-36e1-4688-b7f5-ea07361b2611");
        ReadStatusTryCount++;
    }
}
