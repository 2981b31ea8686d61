/*
 * Hands app packages to VspAppManager. It downloads apps that are not installed, installs a
 * downloaded zip once its download reports code 0, and opens the system uninstall screen for
 * installed apps. appInfos, keyed by package name, links the download step to the install step.
 * handleAutoDeliveryApp records each info before starting its download, and AppDownloadListener
 * looks it up by package when the result arrives.
 */
package com.cyrevo.android.vsp.launcher.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyrevo.android.vsp.launcher.download.util.FileUtil;
import com.cyrevo.android.vsp.launcher.util.AppUtils;
import com.cyrevo.android.vsp.launcher.vspapp.VspAppInfo;
import com.cyrevo.android.vsp.launcher.vspapp.VspAppManager;

import java.util.HashMap;

import org.xutils.common.util.LogUtil;

/**
 * app包交付中心
 */

public final class AppDeliveryManager {

    /**
     * 实例
     */
    private static AppDeliveryManager instance = new AppDeliveryManager();

    /**
     * 上下文
     */
    public Context context;

    /**
     * appPkg -- appinfo
     */
    HashMap<String, VspAppInfo> appInfos = new HashMap<>();


    /**
     * 单例模式
     *
     * @return
     */
    public static AppDeliveryManager getInstance() {
        return instance;
    }

    /**
     * 私有化
     */
    private AppDeliveryManager() {

    }

    /**
     * 卸载已安装的应用并删除安装包
     */
    static void uninstallApps(Context context, VspAppInfo[] infos) {
        // For each installed app, the package-to-id pair is recorded in removedApps before
        // the system delete screen opens. The zip is deleted as soon as the activity starts, not
        // when the uninstall finishes.
        if (infos != null && infos.length > 0) {
            for (VspAppInfo info : infos) {
                if (AppUtils.isInstalled(context, info.appPkg, info.installType)) {
                    VspAppManager manager = VspAppManager.getInstance();
                    manager.removedApps.put(info.appPkg, info.appId);
                    Uri uri = Uri.parse("package:" + info.appPkg);
                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("install_type", info.installType);
                    // The activity is started with VspAppManager's context; the passed context
                    // serves only the installed check.
                    manager.context.startActivity(intent);
                    FileUtil.deleteFile(VspAppManager.getAppZipPath(info.appFileMd5));
                }
            }
        }
    }

    /**
     * 下载未安装且尚未记录的应用
     */
    void handleAutoDeliveryApp(Context context, VspAppInfo[] infos) {
        if (infos != null && infos.length > 0) {
            for (VspAppInfo info : infos) {
                LogUtil.d("handleAutoDeliveryApp:" + info);
                if (info != null && !AppUtils.isInstalled(context, info.appPkg, info.installType)) {
                    // A package already in appInfos is not downloaded again. Nothing here removes
                    // entries, so a repeat delivery of the same package is skipped for this
                    // instance's lifetime.
                    if (!appInfos.containsKey(info.appPkg)) {
                        appInfos.put(info.appPkg, info);
                        VspAppManager.getInstance().downloadApp(info);
                    }
                }
            }
        }
    }

    /**
     * A non-static inner class, so it needs an AppDeliveryManager instance and reads that
     * instance's appInfos.
     */
    public final class AppDownloadListener implements VspAppManager.DownloadResultListener {

        @Override
        public final void onDownloadResult(String appPkg, int pCode) {

            LogUtil.d("onDownloadResult:" + appPkg + "pCode=" + pCode);

            switch (pCode) {
                case 0:
                    //安装
                    VspAppInfo appInfo = appInfos.get(appPkg);
                    LogUtil.d("installApp:" + appInfo);
                    if (null != appInfo) {
                        String path = VspAppManager.getAppZipPath(appInfo.appFileMd5);
                        if (FileUtil.fileExists(path)) {
                            VspAppManager.getInstance().installApp(path,
                                    appInfo.appPkg,
                                    appInfo.appId,
                                    appInfo.installType);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
