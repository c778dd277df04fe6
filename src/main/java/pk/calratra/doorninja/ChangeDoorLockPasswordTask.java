/*
 * Coordinates two threads. onConnect runs on the task's worker once the lock's network is joined,
 * posts onDeviceConnected to the main thread, and blocks on a one-shot latch until setNewPassword
 * supplies a password or null. The outcome is kept in taskStatus and handed back with the new
 * password in onDisconnect. A failure to join the network goes through onConnectionFailed instead,
 * which maps IotaFailure reasons onto this class's status codes. savePassword writes a confirmed
 * password to the key, its Room row and the backend sync queue.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import pk.calratra.sdk.IotaConnectWifiTask;

/**
 * Changes a Wi-Fi lock's password: joins the lock's access point with the current password, asks
 * the delegate for the new one, then sends "old_new" to the lock's change-password address (the
 * changeDoorLockPasswordUrl setting). The lock answers "password_set" or "invalid_password".
 */
public class ChangeDoorLockPasswordTask extends IotaConnectWifiTask<ChangeDoorLockPasswordTask.IDoorLockPasswordChanged> {

    /**
     * Status codes given to onPasswordChanged and onDeviceConnected.
     */
    public static final int PASSWORD_CHANGED = 0;
    public static final int PASSWORD_FAILED_INVALID = 1;
    public static final int PASSWORD_FAILED = 2;
    public static final int UNABLE_TO_CONNECT_LOCK = 3;
    public static final int DEVICE_CONNECTED = 4;
    public static final int PASSWORD_CANCELED = 5;
    public static final int UNABLE_TO_CONNECT_LOCK_SHOW_DIALOG = 7;
    public static final int OLD_PASSWORD_INVALID = 8;
    public static final int ERROR_SHOW_SSID_DIALOG = 9;
    public static final int ERROR_SHOW_MESSAGE = 10;
    /**
     * Lock-state values for DoorKey.lockState; they reuse 0 to 2, so they must not be mixed with
     * the status codes above.
     */
    public static final int LOCKED = 0;
    public static final int UNLOCKING = 1;
    public static final int UNLOCKED = 2;

    private final DoorKey doorKey;
    /**
     * One-shot: once counted down, any later await returns at once.
     */
    private final CountDownLatch newPasswordLatch = new CountDownLatch(1);
    private String newPassword;
    /**
     * Starts as PASSWORD_FAILED, so onDisconnect reports a failure unless onConnect sets another
     * status.
     */
    private int taskStatus = PASSWORD_FAILED;

    public ChangeDoorLockPasswordTask(Context context, DoorKey doorKey) {
        super(context, UnLockDoorTask.createIotaWifiConfig(doorKey));
        setContext(context);
        this.doorKey = doorKey;
    }

    /**
     * Releases the task waiting on the lock's network; a null password cancels the change.
     */
    public void setNewPassword(String password) {
        // The password is stored before the count-down, and the latch makes it visible to the
        // waiting thread.
        newPassword = password;
        newPasswordLatch.countDown();
    }

    @Override
    public int onPreConnect(String... params) {
        // There is no pre-check; joining the lock's network always goes ahead.
        return PROCESS_CONTINUE;
    }

    @Override
    public int onConnect() throws IOException {
        // Asked once: a retry after a failed request reuses the password already given.
        if (newPasswordLatch.getCount() > 0) new Handler(Looper.getMainLooper()).post(() -> {
            IDoorLockPasswordChanged delegate = getDelegate();
            if (delegate != null) delegate.onDeviceConnected(DEVICE_CONNECTED);
        });
        try {
            // Blocks the worker until setNewPassword is called, however long the user takes.
            newPasswordLatch.await();
        } catch (InterruptedException e) {
            // An interrupt, as from cancel(true), is handled like a cancel.
            newPassword = null;
        }
        if (newPassword == null || isCancelled()) {
            taskStatus = PASSWORD_CANCELED;
            return PROCESS_BREAK;
        }
        Context context = getContext();
        String url = new AppSettingRepository(Util.getAppCxt(context)).getAppSettingsValue(AppSetting.CHANGE_DOOR_LOCK_PASSWORD_URL);
        // With old password "1234" and new "abcd", the body is "1234_abcd".
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), doorKey.getPassword() + "_" + newPassword);
        // The response is closed by try-with-resources; an IOException from the call propagates
        // out of onConnect.
        try (Response response = WebService.getOkHttpClient(true).newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            String reply = response.body() == null ? "" : response.body().string();
            // "password_set" is checked first, then "invalid_password"; any other reply, including
            // an empty body, leaves PASSWORD_FAILED.
            if (reply.contains("password_set")) {
                taskStatus = PASSWORD_CHANGED;
                // The key and its stores are updated only after the lock confirms the change.
                savePassword(context, doorKey, newPassword);
            } else if (reply.contains("invalid_password")) {
                taskStatus = OLD_PASSWORD_INVALID;
            } else {
                taskStatus = PASSWORD_FAILED;
            }
        }
        // Every path that gets this far returns PROCESS_BREAK after a single request.
        return PROCESS_BREAK;
    }

    /**
     * Stores the new password on the key and queues it for the backend. The Wi-Fi and Bluetooth
     * tasks both save through here.
     */
    protected static void savePassword(Context context, DoorKey doorKey, String newPassword) {
        doorKey.setPassword(newPassword);
        // A key without an id only gets its in-memory password; there is no stored row or backend
        // entry for it yet.
        if (doorKey.id == null || doorKey.id.isEmpty()) return;
        // The Room update and the sync-queue insert each have their own try, so a failure in one
        // is logged and the other still runs.
        try {
            DoorNinjaDatabase.getDatabase(context).doorKeyDao().updateDoorKeyDevicePassword(doorKey.ssid,
                    doorKey.getBssid(), doorKey.getCapabilities(), doorKey.getPassword(), doorKey.getUrl(), doorKey.id);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        try {
            DoorKeyBackendSync doorKeyBackend = new DoorKeyBackendSync();
            doorKeyBackend.type = "adminKeys";
            doorKeyBackend.id = doorKey.id;
            doorKeyBackend.ssid = doorKey.ssid;
            doorKeyBackend.setBssid(doorKey.getBssid());
            doorKeyBackend.setCapabilities(doorKey.getCapabilities());
            doorKeyBackend.setPassword(doorKey.getPassword());
            doorKeyBackend.setUrl(doorKey.getUrl());
            new DoorKeyBackendSyncRepository(context).insert(doorKeyBackend);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onDisconnect() {
        // Reports whatever onConnect left in taskStatus, along with the new password or null.
        IDoorLockPasswordChanged delegate = getDelegate();
        if (delegate != null) delegate.onPasswordChanged(taskStatus, newPassword);
    }

    /**
     * The lock's network refusing the current password means the old password is wrong.
     */
    @Override
    public void onConnectionFailed(IotaFailure error) {
        int status;
        // Reasons without a case of their own are reported as UNABLE_TO_CONNECT_LOCK.
        switch (error.reason) {
            case IotaFailure.ERROR_BAD_AUTH:
                status = OLD_PASSWORD_INVALID;
                break;
            case IotaFailure.ERROR_UNABLE_TO_REMOVE_SSID:
                status = ERROR_SHOW_SSID_DIALOG;
                break;
            case IotaFailure.ERROR_MESSAGE:
                status = ERROR_SHOW_MESSAGE;
                break;
            default:
                status = UNABLE_TO_CONNECT_LOCK;
        }
        IDoorLockPasswordChanged delegate = getDelegate();
        if (delegate != null) delegate.onPasswordChanged(status, newPassword);
    }

    public interface IDoorLockPasswordChanged extends IotaConnectWifiTask.IIotaStateChanged {
        void onPasswordChanged(int status, String newPassword);

        void onDeviceConnected(int status);
    }
}
