package com.cyrevo.android.vsp.launcher.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 安装包工具
 */
public final class ApkUtil {

    private ApkUtil() {
    }

    /**
     * The package name of the APK file at path, or null when the file is no APK.
     */
    public static String getPackageName(Context context, String path) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info != null ? info.packageName : null;
    }
}
