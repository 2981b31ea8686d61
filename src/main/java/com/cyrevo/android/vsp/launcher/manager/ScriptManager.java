package com.cyrevo.android.vsp.launcher.manager;

import com.cyrevo.android.vsp.launcher.config.LauncherConfig;

/**
 * 脚本管理
 */
public final class ScriptManager {
    /**
     * 实例
     */
    private static ScriptManager instance = new ScriptManager();

    /**
     * 获取脚本名称
     *
     * @param name 脚本名
     * @return 脚本文件名
     */
    public static String toScriptFileName(final String name) {
        // For example, "boot" becomes "boot.script".
        return new StringBuffer(
                name).append(".script").toString();
    }

    /**
     * 获取脚本文件目录
     *
     * @return 脚本文件目录
     */
    public static String getScriptDirectory() {
        // dataDir is joined with no separator added, so it must end with one.
        return new StringBuffer(
                LauncherConfig.dataDir).append("scripter/").toString();
    }


    /**
     * 单例
     *
     * @return 脚本管理器
     */
    public static ScriptManager getInstance() {
        return instance;
    }

    /**
     * 私有化
     */
    private ScriptManager() {
    }


    /**
     * 回调接口
     */
    public interface Callback {
        /**
         * Called by ScriptDownloadCallback when the download reports status 103.
         */
        void onFinished();
    }
}
