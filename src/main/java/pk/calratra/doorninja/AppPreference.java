/*
 * Process-wide holder of the "app_preference" SharedPreferences, opened in private mode. init
 * replaces the instance each time, building it from Util.getAppCxt. getInstance creates one lazily
 * from whatever context it gets if none exists, and returns null when it also gets a null context.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreference {
    public static final class DisableReasons {
        public static final int UNKNOWN = 0;
        public static final int AVAILABLE = 1;
        public static final int NOT_AVAILABLE = 2;
        public static final int REPORTED = 3;
    }

    private static final String APP_PREFERENCE = "app_preference";
    private static AppPreference instance;

    private SharedPreferences preferences;

    private AppPreference(Context context) {
        preferences = context.getSharedPreferences(APP_PREFERENCE, Context.MODE_PRIVATE);
    }

    public static void init(Context cxt) {
        if (cxt == null) return;
        instance = new AppPreference(Util.getAppCxt(cxt));
    }

    public static AppPreference getInstance(Context cxt) {
        if (instance == null) {
            if (cxt == null) return null;
            instance = new AppPreference(cxt);
        }
        return instance;
    }

    /**
     * Always returns DisableReasons.UNKNOWN and does not read preferences.
     */
    public int disableReasonState() {
        return DisableReasons.UNKNOWN;
    }
}
