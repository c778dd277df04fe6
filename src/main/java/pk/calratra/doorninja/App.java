/*
 * Application subclass that, at process start, sets up Crashlytics, caches report details for
 * getReportDetails, initializes the preference singletons and TimeManager, and then sets a hidden
 * ActivityThread flag by reflection. registerBrToSync waits for a connectivity or Wi-Fi change
 * while the network is connected, then starts SendUsageHistoryService and unregisters itself.
 */
package pk.calratra.doorninja;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class App extends Application {

    public static boolean skipGcmRegisterFlow;

    private BroadcastReceiver syncBr;

    /**
     * Null until onCreate has run.
     */
    private static ReportDetails reportDetails;

    public static ReportDetails getReportDetails() {
        return reportDetails;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashlytics starts first, so logging from the later setup steps is captured.
        Fabric.with(this, new Crashlytics());
        Crashlytics.setString("BuildType", "release");
        reportDetails = Util.getReportDetails(this);
        init();
        closeAndroidPDialog();
    }

    private void init() {
        AppPreference.init(this);
        UserPreference.init(this);
        TimeManager.getInstance().setContext(this);
    }


    /**
     * Each reflective step sits in its own try, so a class or member missing on a given platform
     * only prints a stack trace and start-up continues. The first block only makes a constructor
     * accessible; the second sets mHiddenApiWarningShown to true on the current ActivityThread.
     */
    private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerBrToSync() {
        // Guards against registering a second receiver while one is still waiting.
        if (syncBr != null) {
            return;
        }
        syncBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Util.isNetworkConnected(context)) {
                    // The field is cleared before unregistering so a later call can register
                    // again; errors from unregisterReceiver are swallowed.
                    syncBr = null;
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {
                    }
                    context.startService(new Intent(context, SendUsageHistoryService.class));
                }
            }
        };
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        iFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(syncBr, iFilter);
    }
}
