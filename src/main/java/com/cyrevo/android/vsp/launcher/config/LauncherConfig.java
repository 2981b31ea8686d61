package com.cyrevo.android.vsp.launcher.config;

/**
 * 启动器配置
 */
public final class LauncherConfig {
    /**
     * The launcher's data folder, ending with "/". Set by the Application at start.
     */
    public static String dataDir;

    private LauncherConfig() {
    }
}
