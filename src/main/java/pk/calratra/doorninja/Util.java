/*
 * Static helpers with no state of their own. They cover context unwrapping, connectivity and
 * device details, clearing the local database, and small text, comparison and dialog tasks.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Small helpers shared by the screens and tasks.
 */
public class Util {

    /**
     * Cannot be instantiated; every member is static.
     */
    private Util() {
    }

    /**
     * The activity behind a context, unwrapping ContextWrappers; null when there is none.
     */
    public static Activity getActivity(Context context) {
        // Walks the wrapper chain. An Application, which is a ContextWrapper but not an Activity,
        // unwraps to a base that ends the loop and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static App getAppCxt(Context context) {
        // The unchecked cast requires the application class to be App.
        return (App) context.getApplicationContext();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as disconnected.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static ReportDetails getReportDetails(App app) {
        ReportDetails reportDetails = new ReportDetails();
        try {
            // Any lookup failure leaves an empty version string instead of failing the whole
            // report.
            reportDetails.appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            reportDetails.appVersion = "";
        }
        reportDetails.deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        return reportDetails;
    }

    /**
     * Wipes the local data of the previous user before another one signs in.
     */
    public static void clearData(Application app) {
        // Empties six tables, and DoorKeyBackendSync rows that have not been uploaded yet are lost
        // along with the rest.
        DoorNinjaDatabase db = DoorNinjaDatabase.getDatabase(app);
        db.doorKeyDao().deleteAll();
        db.personalDao().deleteAll();
        db.keyUsageDao().deleteAll();
        db.appSettingsDao().deleteAll();
        db.gcmNotificationDao().deleteAll();
        db.doorKeyBackendSyncDao().deleteAll();
    }

    public static boolean isNumeric(String text) {
        // Requires one or more digits and nothing else. Null and empty input give false, and signs
        // and decimal points are rejected. Example: "0042" passes, "-1" does not.
        return text != null && text.matches("\\d+");
    }

    public static void switchPasswordVisibility(EditText editText) {
        // Toggles between masked and plain text.
        if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the cursor after the last character once the transformation has been switched.
        editText.setSelection(editText.getText().length());
    }

    /**
     * False for a missing time or the server's all-zero placeholder.
     */
    public static boolean isTimeValidToShow(String time) {
        // A string of only spaces also gives false.
        return time != null && !time.trim().isEmpty() && !time.startsWith("0000-00-00 00:00");
    }

    public static String breadcrumb(CharSequence first, CharSequence second) {
        // Example: "Keys" and "Settings" give "Keys > Settings"; a null part prints as "null".
        return first + " > " + second;
    }

    public static boolean isEqual(String a, String b) {
        // Null-safe equality: two nulls are equal, and null never equals a value.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * One dp in pixels.
     */
    public static int pixel(Context context) {
        // The int cast rounds down, so on a density of 2.75 one dp gives 2 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }

    public static AlertDialog.Builder getAlertBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }
}
