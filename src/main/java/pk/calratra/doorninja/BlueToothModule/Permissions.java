/*
 * Reports whether a runtime permission is granted; below API 23 it returns false whether or not
 * the permission is held.
 */
package pk.calratra.doorninja.BlueToothModule;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class Permissions {
    public static boolean checkPermissionStatus(Activity activity, String permission)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            return false;
        }

    }
}
