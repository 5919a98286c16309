/*
 * Looks up the running app's own package info to report its version code.
 */
package com.soltatro.browserplay.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtils {

    /**
     * Returns the installed app's version code.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Zero stands for a failed lookup, so callers can't tell it apart from a real code of
            // 0.
            return 0;
        }
    }

}
