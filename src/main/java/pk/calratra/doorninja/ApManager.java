package pk.calratra.doorninja;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * AP state manager
 */
public class ApManager {

    /**
     * Values that the reflected getWifiApState is expected to return. getState also returns 14
     * when reflection fails.
     */
    public static int AP_STATE_DISABLING = 10;
    public static int AP_STATE_DISABLED = 11;
    public static int AP_STATE_ENABLING = 12;
    public static int AP_STATE_ENABLED = 13;
    public static int AP_STATE_FAILED = 14;

    /**
     * Check if AP state is enabled
     */
    public static boolean isApOn(Context context) {
        // Returns false when the method is missing or throws.
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // getDeclaredMethod searches only the runtime class's own methods, not inherited ones.
            Method method = wifimanager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifimanager);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Get the AP state
     */
    public static int getState(Context context) {
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifimanager.getClass().getDeclaredMethod("getWifiApState");
            method.setAccessible(true);
            // A null argument array invokes the no-argument method.
            return (Integer) method.invoke(wifimanager, (Object[]) null);
        } catch (Throwable ignored) {
        }
        return AP_STATE_FAILED;
    }

    /**
     * Toggles the access point through reflection.
     * return {@code true} if the call succeeded, else {@code false}
     */
    public static boolean configApState(Context context) {
        // The return value says whether the reflective call completed, not whether the AP state
        // changed.
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wificonfiguration = null;
        try {
            // if the AP is off, it is about to be turned on: turn WiFi off first
            if (!isApOn(context)) {
                wifimanager.setWifiEnabled(false);
            }
            Method method = wifimanager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // Uses a null configuration. isApOn is read again here, after any Wi-Fi disable, and
            // the AP is set to the opposite state.
            method.invoke(wifimanager, wificonfiguration, !isApOn(context));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Intent getIntent(){
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName component = new ComponentName(
                "com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(component);
        // NEW_TASK lets the intent be started from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;

    }
}
