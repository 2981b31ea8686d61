/*
 * Starts the launcher's parts when the process starts: xUtils is set up first, then the data
 * folder path, network watching, the download engine with its database in that folder, and the app
 * manager. Last, the delivery manager gets the application context and its download listener is
 * subscribed to the app manager, so delivery hears app downloads.
 */
package com.cyrevo.android.vsp.launcher;

import android.app.Application;

import com.cyrevo.android.vsp.launcher.config.LauncherConfig;
import com.cyrevo.android.vsp.launcher.download.DownloadManager;
import com.cyrevo.android.vsp.launcher.download.NetWorkManager;
import com.cyrevo.android.vsp.launcher.manager.AppDeliveryManager;
import com.cyrevo.android.vsp.launcher.vspapp.VspAppManager;

import org.xutils.x;

/**
 * 启动器应用: sets the app-management and download parts going.
 */
public final class LauncherApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        // Must be set before the download engine's init below, which receives this folder as its
        // database directory.
        LauncherConfig.dataDir = getFilesDir().getAbsolutePath() + "/";
        NetWorkManager.getInstance().init(this);
        DownloadManager.getInstance().init(this, LauncherConfig.dataDir);
        VspAppManager.getInstance().init(this);
        AppDeliveryManager delivery = AppDeliveryManager.getInstance();
        delivery.context = this;
        VspAppManager.getInstance().addDownloadListener(delivery.new AppDownloadListener());
    }
}
