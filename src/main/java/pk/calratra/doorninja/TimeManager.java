/*
 * Keeps an estimate of server time as an offset from the device clock, stored in shared
 * preferences. updateServerTime records a fresh server reading together with the device and
 * elapsed-realtime clocks at that moment. updateDeviceTime and updateElapsedTime later carry that
 * reading forward and recompute the offset. getServerTimeInMillis subtracts the stored offset from
 * the current device time. One shared instance is used, and setContext must run before any other
 * call because it is the only place the preferences are loaded.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeManager {

    private static final String SERVER_SYNC_TIME_DIFF = "server_sync_time_diff";
    private static final String SERVER_TIME = "server_time";
    private static final String DEVICE_TIME = "device_time";
    private static final String ELAPSED_TIME = "elapsed_time";
    /**
     * Created on the first getInstance call and reused afterwards, so a context and preferences
     * set once apply to all callers.
     */
    private static TimeManager timeManager;
    private WeakReference<Context> context;
    SharedPreferences preferences;

    public static TimeManager getInstance() {

        timeManager = timeManager == null ? new TimeManager() : timeManager;
        return timeManager;
    }

    public void setContext(final Context context) {
        this.context = new WeakReference<>(context);
        preferences = UserPreference.getInstanceSp(context);

    }

    /**
     * The offset is device minus server. A device time of 10:05 with a server time of 10:00 stores
     * 5 min, and getServerTimeInMillis at device 10:20 then gives 10:15. All four keys are written
     * together so later updates start from one consistent snapshot.
     */
    public void updateServerTime( final long serverTimeInMillis) {
        final long deviceTime = getDeviceTimeInPST();
        final long sysClockTime = SystemClock.elapsedRealtime();
        preferences.edit()
                .putLong(SERVER_TIME, serverTimeInMillis)
                .putLong(ELAPSED_TIME, sysClockTime)
                .putLong(DEVICE_TIME, deviceTime)
                .putLong(SERVER_SYNC_TIME_DIFF, deviceTime - serverTimeInMillis)
                .apply();

        Log.d("TimeManager", "deviceTime: " + new SimpleDateFormat().format(deviceTime));

        Log.d("TimeManager", "elapsedTime: " + new SimpleDateFormat().format(sysClockTime));

        Log.d("TimeManager", "serverTimeInMillis: " + new SimpleDateFormat().format(serverTimeInMillis));

    }

    /**
     * Moves the saved server time forward by elapsedRealtime, which ignores manual clock changes,
     * then measures the offset against the new wall clock. Example: server 10:00 saved at 1000 s
     * elapsed. Now at 1600 s elapsed, the server is 10:10. If the clock now reads 11:10, the
     * offset becomes 60 min. Missing keys default to the current device time, and a missing
     * elapsed time to the current elapsedRealtime.
     */
    public void updateDeviceTime() {
        final long serverTimeDiff = preferences.getLong(SERVER_SYNC_TIME_DIFF, getDeviceTimeInPST());
        final long serverTimeSaved = preferences.getLong(SERVER_TIME, getDeviceTimeInPST());
        final long deviceTimeSaved = preferences.getLong(DEVICE_TIME, getDeviceTimeInPST());
        final long elapsedTimeSaved = preferences.getLong(ELAPSED_TIME, SystemClock.elapsedRealtime());
        final long elapsedTime = SystemClock.elapsedRealtime();
        final long deviceTime = getDeviceTimeInPST();
        // advance the saved server time by the real time elapsed since the last save
        final long updatedServerTime = serverTimeSaved + (elapsedTime - elapsedTimeSaved);
        final long updatedServerTimeDiff = deviceTime - updatedServerTime;
        // Saving the new elapsed and device readings makes the next update measure only from this
        // moment, not from the first server sync.
        preferences.edit()
                .putLong(SERVER_TIME, updatedServerTime)
                .putLong(ELAPSED_TIME, elapsedTime)
                .putLong(DEVICE_TIME, deviceTime)
                .putLong(SERVER_SYNC_TIME_DIFF, updatedServerTimeDiff)
                .apply();

        Log.d("TimeManager", "serverTimeDiff: " + getTimeInMin(serverTimeDiff) + ", " + serverTimeDiff);
        Log.d("TimeManager", "serverTimeSaved: " + new SimpleDateFormat().format(serverTimeSaved));
        Log.d("TimeManager", "deviceTimeSaved: " + new SimpleDateFormat().format(deviceTimeSaved));
        Log.d("TimeManager", "elapsedTimeSaved: " + getTimeInMin(elapsedTimeSaved) + ", " + elapsedTimeSaved);
        Log.d("TimeManager", "elapsedTime: " + getTimeInMin(elapsedTime) + ", " + elapsedTime);
        Log.d("TimeManager", "deviceTime: " + new SimpleDateFormat().format(deviceTime));
        Log.d("TimeManager", "updatedDeviceTime: " + new SimpleDateFormat().format(deviceTime));
        Log.d("TimeManager", "updatedServerTime: " + new SimpleDateFormat().format(updatedServerTime));
        Log.d("TimeManager", "updatedServerTimeDiff: " + getTimeInMin(updatedServerTimeDiff) + ", " + updatedServerTimeDiff);

    }
    /**
     * Carries the saved server time forward by the wall-clock change, so the resulting offset
     * equals the saved device time minus the saved server time. For example, a saved device time
     * of 10:00 and server time of 9:58, with the device now at 10:30, gives a server time of 10:28
     * and still a 2 min offset. It also resets the elapsed-time baseline used by the next
     * updateDeviceTime.
     */
    public void updateElapsedTime() {
        final long serverTimeDiff = preferences.getLong(SERVER_SYNC_TIME_DIFF, getDeviceTimeInPST());
        final long serverTimeSaved = preferences.getLong(SERVER_TIME, getDeviceTimeInPST());
        final long deviceTimeSaved = preferences.getLong(DEVICE_TIME, getDeviceTimeInPST());
        final long elapsedTimeSaved = preferences.getLong(ELAPSED_TIME, getDeviceTimeInPST());
        final long elapsedTime = SystemClock.elapsedRealtime();
        final long deviceTime = getDeviceTimeInPST();
        // advance the saved server time by the device time passed since the last save
        final long updatedServerTime = serverTimeSaved + (deviceTime - deviceTimeSaved);
        final long updatedServerTimeDiff = deviceTime - updatedServerTime;
        preferences.edit()
                .putLong(SERVER_TIME, updatedServerTime)
                .putLong(ELAPSED_TIME, elapsedTime)
                .putLong(DEVICE_TIME, deviceTime)
                .putLong(SERVER_SYNC_TIME_DIFF, updatedServerTimeDiff)
                .apply();

        Log.d("TimeManager", "serverTimeDiff: " + getTimeInMin(serverTimeDiff) + ", " + serverTimeDiff);
        Log.d("TimeManager", "serverTimeSaved: " + new SimpleDateFormat().format(serverTimeSaved));
        Log.d("TimeManager", "deviceTimeSaved: " + new SimpleDateFormat().format(deviceTimeSaved));
        Log.d("TimeManager", "elapsedTimeSaved: " + getTimeInMin(elapsedTimeSaved) + ", " + elapsedTimeSaved);
        Log.d("TimeManager", "elapsedTime: " + getTimeInMin(elapsedTime) + ", " + elapsedTime);
        Log.d("TimeManager", "deviceTime: " + new SimpleDateFormat().format(deviceTime));
        Log.d("TimeManager", "updatedDeviceTime: " + new SimpleDateFormat().format(deviceTime));
        Log.d("TimeManager", "updatedServerTime: " + new SimpleDateFormat().format(updatedServerTime));
        Log.d("TimeManager", "updatedServerTimeDiff: " + getTimeInMin(updatedServerTimeDiff) + ", " + updatedServerTimeDiff);

    }

    public long getServerTimeInMillis() {
        // Without a stored offset, the default of 0 makes this return plain device time.
        return getDeviceTimeInPST() - preferences.getLong(TimeManager.SERVER_SYNC_TIME_DIFF, 0);
    }

    /**
     * Returns the current wall-clock time as epoch milliseconds, so it moves whenever the user
     * changes the device clock.
     */
    private long getDeviceTimeInPST() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
        return cal.getTimeInMillis();
    }

    private String getTimeInMin(final long time) {
        return null;
    }


}
