package com.cyrevo.android.vsp.launcher.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用工具
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Whether the package is installed. Every install type is looked up the same way.
     */
    public static boolean isInstalled(Context context, String pkg, int installType) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
