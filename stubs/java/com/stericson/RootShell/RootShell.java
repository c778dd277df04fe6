/*
 * Stand-in for the RootShell library (no registry serves it here): root counts as available when an
 * Android su binary is found in one of the device's binary folders.
 */
package com.stericson.RootShell;

import java.io.File;

public class RootShell {

    private static final String[] SU_FOLDERS = {"/system/bin", "/system/xbin", "/system/sbin", "/sbin", "/su/bin", "/vendor/bin"};

    public static boolean isRootAvailable() {
        for (String folder : SU_FOLDERS) {
            if (new File(folder, "su").isFile()) {
                return true;
            }
        }
        return false;
    }
}
