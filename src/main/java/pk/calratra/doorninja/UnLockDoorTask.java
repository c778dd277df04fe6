/*
 * Opens a door through its own Wi-Fi network. onPreConnect decides whether a non-admin key may be
 * used right now by checking its expiry and today's time slots. onConnect sends a GET to the key's
 * URL, and on a door-open reply recordUnlock stores the usage and queues backend sync.
 * onDisconnect and onConnectionFailed set the lock state back to locked and tell the delegate. A
 * refusal reason from onPreConnect is kept in unlockDoorFailedMessage and is later reported as a
 * failure on disconnect.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pk.calratra.sdk.IotaConnectWifiTask;
import pk.calratra.sdk.IotaWifiConfig;

public class UnLockDoorTask extends IotaConnectWifiTask<UnLockDoorTask.IDoorKeyStateChanged> {
    private static final String TAG = "UnLockDoorTask";
    private static final int MAX_TRY_COUNT = 2;
    private static final String DELEGATE = "delegate";
    private static final String DIALOG = "dialog";
    private static final String LOCK_STATE = "lock_state";
    private DoorKey doorKey;
    /**
     * Parses slot times written on a 12-hour clock with an AM/PM marker, e.g. "09:30 PM". The
     * English locale keeps the marker readable whatever the device language.
     */
    private DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    private static final int COUNT = 1;
    public static final String AUTHENTICATING = "Authenticating";
    public static final String ENCRYPTING = "Encrypting";
    public static final String PROCESSING = "Processing";
    /**
     * Set by onPreConnect when the key is refused; onDisconnect checks it to report a failure
     * instead of a plain state change.
     */
    private String unlockDoorFailedMessage;
    private boolean showDialog;
    private boolean onceComplete;

    public UnLockDoorTask(Context context, DoorKey doorKey) {
        // createIotaWifiConfig is static because it must build the config from the key inside the
        // super call, before this.doorKey is assigned.
        super(context, createIotaWifiConfig(doorKey));
        setContext(context);
        this.doorKey = doorKey;
    }

    /**
     * Copies the key's SSID, BSSID, capabilities and password into the config the base task uses
     * to join the door's network.
     */
    static IotaWifiConfig createIotaWifiConfig(DoorKey doorKey) {
        IotaWifiConfig iotaWifiConfig = new IotaWifiConfig();
        iotaWifiConfig.ssid = doorKey.ssid;
        iotaWifiConfig.bssid = doorKey.getBssid();
        iotaWifiConfig.capabilities = doorKey.getCapabilities();
        iotaWifiConfig.password = doorKey.getPassword();
        return iotaWifiConfig;
    }

    /**
     * Strips every leading and trailing double quote, so a value such as "\"Office\"" becomes
     * Office, while inner quotes stay. An empty string is returned as is, and null throws.
     */
    private static String trimQuotes(String text) {
        if (!text.isEmpty()) {
            text = text.replaceAll("^\"*", "");
            text = text.replaceAll("\"*$", "");
            return text;
        }
        return text;
    }

    /**
     * Returns 1 to proceed and 0 to refuse, and admin keys skip every check. A refusal sets
     * lockState to 0 and stores the message that onDisconnect reports.
     */
    @Override
    public int onPreConnect(String... params) {
        // check if the key is shared key or admin key (in case of shared keys check expiry)
        boolean isExpired = false;
        if (!doorKey.isAdmin) {
            // shared key or person key
            if (doorKey.person != null && doorKey.person.expiry != null &&
                    doorKey.person.expiry.equals("0000-00-00 00:00:01")) {
                // no expiry
                isExpired = false;
            } else {
                // check if key has expired or not
                try {
                    // Cuts the server time down to midnight in the device's default zone, so a key
                    // stays usable for the whole day its expiry falls on. An expiry at 18:00 today
                    // is later than today's midnight and passes, while one from yesterday is
                    // earlier and fails.
                    Calendar today = Calendar.getInstance();
                    today.setTimeInMillis(TimeManager.getInstance().getServerTimeInMillis());
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);

                    if (today.getTimeInMillis() > TimeUtil.fromServerTime(doorKey.person.expiry).getTime()) {
                        isExpired = true;
                    }
                } catch (Exception ex) {
                    // Any failure here counts as expired: a null person, or a null or unparsable
                    // expiry. A key whose expiry cannot be read never opens.
                    ex.printStackTrace();
                    isExpired = true;
                }
            }

            if (isExpired) {
                doorKey.lockState = 0;
                unlockDoorFailedMessage = getString(R.string.key_expired);
                return 0; // false;
            }

            // Access needs an active person and a slot that matches now. If there is no DaySlot
            // for today, the key is refused.
            boolean isAllowed = false;
            if (doorKey.person != null && doorKey.person.isActive) {
                // only active persons are allowed
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Karachi"));
                now.setTimeInMillis(TimeManager.getInstance().getServerTimeInMillis());
                // get target day (all times are sent in Karachi Timezone)
                int currentTime = TimeUtil.convertHoursAndMinutesToMinutes(now);
                String currentDay = TimeUtil.getCurrentDayName();

                // authorizeTime is keyed by English day names such as "Monday", the form
                // getCurrentDayName returns.
                DaySlot daySlot = doorKey.authorizeTime.get(currentDay);
                if (daySlot != null) {
                    if (daySlot.isFullDay()) {
                        // it means all day will be allowed e.g. 24 x 7 basis
                        isAllowed = true;
                    } else {
                        // it means we need to match the time
                        if (daySlot.getTimeSlots() != null) {
                            // Each slot time is parsed and read back in this calendar's default
                            // zone, so the zone cancels out: "09:30 AM" yields 570 and "05:00 PM"
                            // yields 1020.
                            Calendar calendar = Calendar.getInstance();
                            for (TimeSlot timeSlot : daySlot.getTimeSlots()) {
                                try {
                                    // check start time
                                    calendar.setTime(timeFormat.parse(timeSlot.getStartTime()));
                                    int startTime = TimeUtil.convertHoursAndMinutesToMinutes(calendar);

                                    // check end time
                                    calendar.setTime(timeFormat.parse(timeSlot.getEndTime()));
                                    int endTime = TimeUtil.convertHoursAndMinutesToMinutes(calendar);

                                    // Both ends are inclusive: for that slot, 570 and 1020 pass
                                    // but 1021 does not. The first match ends the loop, and a slot
                                    // that fails to parse is skipped.
                                    if (currentTime >= startTime && currentTime <= endTime) {
                                        isAllowed = true;
                                        break;
                                    }
                                } catch (Exception ex) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
            }
            if (!isAllowed) {
                doorKey.lockState = 0;
                unlockDoorFailedMessage = getString(R.string.not_allowed);
                return 0; // false;
            }
        }
        return 1; // true;
    }

    /**
     * Sends one blocking GET to the door's URL. PROCESS_BREAK stops the task's attempts, and
     * TRY_AGAIN_CONNECTING asks for another attempt.
     */
    @Override
    public int onConnect() throws IOException {
        String url = doorKey.getUrl();


        Log.d(TAG, "Connected");

        // Toasts are posted to the main looper because this method makes a blocking network call
        // and so runs off the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), TAG + " :Connected", Toast.LENGTH_SHORT).show();
            }
        });

        OkHttpClient client = WebService.getOkHttpClient(true);
        Response response = client.newCall(
                new Request.Builder()
                        .url(url).build()).execute();
        Context context = getContext();
        // If the context is gone once the call returns, the task stops without recording anything.
        if (context == null) {
            return PROCESS_BREAK;
        }
        if (response != null && response.isSuccessful()) {
            if (response.body() != null) {
                // A response body can only be consumed once, so it is read into a string before it
                // is checked.
                String responseMessage = response.body().string();
                if (responseMessage != null && isDoorOpenMessage(responseMessage)) {
                    // work completed
                    // save state
                    // publish state
                    recordUnlock(context);
                    // successfully completed
                    return PROCESS_BREAK;
                }
            }
        }
        // else keep trying
        response.close();
        return TRY_AGAIN_CONNECTING;
    }

    /**
     * Records an opened door: lock state 2, a KeyUsage row, "last opened by you", a backend sync row
     * when the backend asked for one, and a sync when the network allows.
     */
    protected void recordUnlock(Context context) {
        // The lock state is updated before the id check, so it changes even when no usage row can
        // be stored.
        doorKey.lockState = ChangeDoorLockPasswordTask.UNLOCKED;
        // save key usage
        if (doorKey.id != null && !doorKey.id.isEmpty()) {
            KeyUsage keyUsage = new KeyUsage();
            keyUsage.key_id = doorKey.id;
            // The usage time comes from the device clock, not TimeManager's server time, but it is
            // written in the server's Karachi format.
            Date c = Calendar.getInstance().getTime();
            keyUsage.time = TimeUtil.toServerTime(c);
            KeyUsageRepository repository = new KeyUsageRepository(getContext());
            repository.insert(keyUsage);

            // update last used so that ui can be updated over it
            doorKey.lastUsedBy = context.getString(R.string.you);
            // lastUsedOn uses the default locale and zone for display, unlike the server-format
            // time stored in KeyUsage.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
            doorKey.lastUsedOn = format.format(c);

            DoorKeyRepository doorKeyRepository = new DoorKeyRepository(Util.getAppCxt(getContext()));
            // Saving here stores the unlocked state and the last-used fields before the sync flag
            // below is changed.
            doorKeyRepository.insertOrReplace(doorKey);
        }
        // The LOCK_STATE tag tells progress listeners that the lock state changed, and the second
        // value carries the text.
        publishProgress(LOCK_STATE, getString(R.string.door_unlocked));
        Log.d("UnLockDoorSteps", "Door Unlocked >>>>>>>>>>>>>>>>>");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "UnLockDoorSteps : Door Unlocked >>>>>>>>>>>>>>>>> ", Toast.LENGTH_SHORT).show();
            }
        });

        // Blocks this worker thread for two seconds before the sync steps.
        threadSleep(2000);

        // The flag is cleared on this DoorKey object before the sync row is queued, so a later
        // unlock through the same object queues no second row.
        if (doorKey.syncKeyInfoOnBackend) {
            // update flag because we are performing this sync
            doorKey.syncKeyInfoOnBackend = false;
            // we also need to sync information about this door key
            // on the backend
            try {
                DoorKeyBackendSync doorKeySync = new DoorKeyBackendSync();
                doorKeySync.type = "iosSharedKeys";
                doorKeySync.id = doorKey.id;
                doorKeySync.ssid = doorKey.ssid;
                doorKeySync.setBssid(doorKey.getBssid());
                doorKeySync.setCapabilities(doorKey.getCapabilities());
                doorKeySync.setPassword(doorKey.getPassword());
                doorKeySync.setUrl(doorKey.getUrl());

                DoorKeyBackendSyncRepository doorKeyBackendSyncRepository = new DoorKeyBackendSyncRepository(context);
                doorKeyBackendSyncRepository.insert(doorKeySync);
            } catch (Exception ex) {
                // A failure while building or inserting the sync row is only logged; the sync
                // registration below still runs.
                Crashlytics.logException(ex);
            }
        }
        // Registered on every unlock, even when the key had no id and nothing was stored.
        Util.getAppCxt(context).registerBrToSync();
    }

    @Override
    public void onConnectionFailed(IotaFailure iotaFailure) {
        // Marks the door locked and passes the base task's failure on to the delegate. If there is
        // no delegate or context, no callback is made.
        doorKey.lockState = ChangeDoorLockPasswordTask.LOCKED;

        Log.d("UnLockDoorSteps", "Connection Failed >>>>>>>>>>>>>>>>>");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "UnLockDoorSteps : Connection Failed >>>>>>>>>>>>>>>>> ", Toast.LENGTH_SHORT).show();
            }
        });

        Context context = getContext();
        IDoorKeyStateChanged delegate = getDelegate();
        if (delegate != null && context != null) {
            delegate.onStateChangedFailed(context, doorKey, iotaFailure);
        }
    }

    @Override
    public void onDisconnect() {
        // Sets the lock state back to LOCKED even after a successful unlock. The delegate then
        // gets either a failure with code 3 carrying the refusal message, or a plain state change.
        doorKey.lockState = ChangeDoorLockPasswordTask.LOCKED;


        Log.d("UnLockDoorSteps", "Connection Disconnected >>>>>>>>>>>>>>>>>");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "UnLockDoorSteps : Connection Disconnected >>>>>>>>>>>>>>>>> ", Toast.LENGTH_SHORT).show();
            }
        });

        Context context = getContext();
        IDoorKeyStateChanged delegate = getDelegate();
        if (delegate != null && context != null) {
            if (unlockDoorFailedMessage != null) {
                delegate.onStateChangedFailed(context, doorKey, new IotaFailure(3, unlockDoorFailedMessage));
            } else {
                delegate.onStateChanged();
            }
        }
    }

    private boolean isDoorOpenMessage(String responseMessage) {
        // A case-sensitive substring test: a reply of "door unlocked" in lower case would not
        // count as opened.
        return responseMessage.contains("Lock") || responseMessage.contains("LOCK") || responseMessage.contains("Door Unlocked");
    }

    /**
     * Adds network bookkeeping fields to the base connection state. setConnected lets this class
     * set the inherited isConnected flag.
     */
    public static class ConnectionState extends IotaConnectWifiTask.ConnectionState {
        String SSID;
        boolean isAddedByMe;
        boolean isBound;
        int networkId;

        public void setConnected() {
            isConnected = true;
        }
    }

    /**
     * Switches mobile data by calling TelephonyManager's setDataEnabled through reflection.
     * getDeclaredMethod throws when the method is absent, so that case lands in the catch, which
     * logs it and shows a toast.
     */
    @Override
    public void setMobileDataState(Context context, boolean mobileDataEnabled) {
        try {
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            Method setDataEnabled = telephonyService.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
            if (null != setDataEnabled) {
                setDataEnabled.invoke(telephonyService, mobileDataEnabled);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error setting mobile data state", ex);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), TAG + " : Error getting mobile data state", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public boolean getMobileDataState(Context context) {
        try {
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            Method getDataEnabled = telephonyService.getClass().getDeclaredMethod("getDataEnabled");
            if (null != getDataEnabled) {
                return (Boolean) getDataEnabled.invoke(telephonyService);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error getting mobile data state", ex);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), TAG + " : Error getting mobile data state", Toast.LENGTH_SHORT).show();
                }
            });
        }
        return false;
    }

    /**
     * Adds a failure callback, with the key and the reason, on top of the base state-change
     * callback.
     */
    public interface IDoorKeyStateChanged extends IotaConnectWifiTask.IIotaStateChanged {
        void onStateChangedFailed(Context context, DoorKey doorKey, IotaConnectWifiTask<IDoorKeyStateChanged>.IotaFailure iotaFailure);
    }
}
