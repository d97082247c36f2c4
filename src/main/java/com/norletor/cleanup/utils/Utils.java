/*
 * Asks the package manager for the fixed browser package's ApplicationInfo and reports whether its
 * application is enabled.
 */
package com.norletor.cleanup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class Utils {

    private static final String BROWSER_PACKAGE = "org.chromium.chrome";

    private Utils() {
    }

    /**
     * @return true when the board's browser is installed and enabled
     */
    public static boolean isBrowserEnabled(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(BROWSER_PACKAGE, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package throws NameNotFoundException, which counts as not enabled
            // instead of propagating.
            return false;
        }
    }
}
