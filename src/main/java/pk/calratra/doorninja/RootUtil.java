/*
 * Treats a device as rooted when its build tags contain "test-keys" or when any of a fixed set of
 * su binary or Superuser app paths exists. Either check alone is enough.
 */
package pk.calratra.doorninja;

import android.os.Build;

import java.io.File;

/**
 * Looks for the usual signs of a rooted device.
 */
public class RootUtil {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};

    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
