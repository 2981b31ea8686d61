/*
 * Download listener for one script. It calls its Callback's onFinished when a download event with
 * status 103 arrives; any other status, or a null callback, is ignored.
 */
package com.cyrevo.android.vsp.launcher.manager;

import com.cyrevo.android.vsp.launcher.download.DownloadManager;
import com.cyrevo.android.vsp.launcher.download.task.DownloadState;

import java.io.File;

/**
 * 脚本下载回调。
 */
final class ScriptDownloadCallback implements DownloadManager.DownloadListener {
    final ScriptManager scriptManager;
    final ScriptManager.Callback callback;
    final String name;
    final File file;

    ScriptDownloadCallback(ScriptManager scriptManager, ScriptManager.Callback callback,
                           String name, File file) {
        this.scriptManager = scriptManager;
        this.callback = callback;
        this.name = name;
        this.file = file;
    }

    /**
     * 下载事件。
     *
     * @param event 下载事件
     */
    @Override
    public final void onDownloadEvent(DownloadState event) {
        // Every status-103 event triggers onFinished, so a repeated 103 event calls it again.
        if (103 == event.status) {
            if (null != callback) {
                file.getAbsolutePath();
                callback.onFinished();
            }
        }
    }
}
