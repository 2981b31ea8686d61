/*
 * Manages apps the launcher downloads, installs, runs and kills through one eagerly created
 * singleton whose init must run before any method that uses context. Downloads go to the download
 * engine, and its events are matched back to stored app records and fanned out to
 * DownloadResultListener callbacks. Install and uninstall results arrive as package broadcasts,
 * and kill results arrive as a result broadcast; both are reported to VspStatReporter and passed
 * to AppStatusListener callbacks. Run status and time windows live in the app database, and
 * scheduleRunningAppKills turns those end times into delayed kill broadcasts on the main thread.
 */
package com.cyrevo.android.vsp.launcher.vspapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyrevo.android.vsp.launcher.config.LauncherConfig;
import com.cyrevo.android.vsp.launcher.download.DownloadManager;
import com.cyrevo.android.vsp.launcher.download.model.DownloadTask;
import com.cyrevo.android.vsp.launcher.download.task.DownloadState;
import com.cyrevo.android.vsp.launcher.download.util.FileUtil;
import com.cyrevo.android.vsp.launcher.util.ApkUtil;
import com.cyrevo.android.vsp.launcher.util.VspStatReporter;
import com.cyrevo.android.vsp.launcher.vspapp.db.VspAppDbManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.KeyValue;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public final class VspAppManager {

    private static VspAppManager instance = new VspAppManager();
    public Context context;
    /**
     * Entries are only removed here, when a package is really uninstalled.
     */
    public Map<String, String> removedApps = new HashMap<>();
    /**
     * Package to appId, filled by switchStartAppTag so a later kill result can be tied to its
     * appId.
     */
    public Map<String, String> appIdsByPkg = new HashMap<>();
    /**
     * Public list with no add method in this class; callers add to it directly, and each entry
     * gets action 1 on install, 3 on a successful kill and 4 on uninstall.
     */
    public List<VspAppManager.AppStatusListener> statusListeners = new ArrayList<>();
    /**
     * The same map object as appIdsByPkg, not a copy, so entries put by switchStartAppTag are what
     * the kill result receiver looks up and removes.
     */
    public Map<String, String> stoppingAppIds = appIdsByPkg;
    public KillAppResultBroadcastReceiver killAppResultReceiver;
    public AppStatusBroadcastReceiver appStatusReceiver;
    /**
     * Package to appId for installs whose installer activity has been started and whose
     * PACKAGE_ADDED or PACKAGE_REPLACED broadcast has not yet arrived.
     */
    private Map<String, String> pendingInstallApps = new HashMap<>();
    private List<DownloadResultListener> downloadListeners = new ArrayList<>();
    MediaAppItem[] mediaApps;
    private static final String[] musicAppPackages = new String[]{"com.android.mediacenter", "fm.qingting.qtradio", "com.shoujiduoduo.dj", "com.ting.mp3.qianqian.android", "com.douban.radio", "com.tencent.qqmusic", "com.ting.mp3.android", "com.tencent.radio", "com.yibasan.lizhifm", "com.tencent.qqmusicpad", "cmccwm.mobilemusic", "fm.xiami.main", "com.kugou.android", "com.yinyuetai.ui", "com.yyes.music", "com.ximalaya.ting.android", "com.tencent.karaoke", "cn.kuwo.kwmusichd", "cn.kuwo.player", "com.duomi.android", "com.netease.cloudmusic"};

    private VspAppManager() {
    }

    public static VspAppManager getInstance() {
        return instance;
    }

    /**
     * Registers both receivers on the context and listens to the download engine.
     */
    public final void init(Context context) {
        // The context is kept for later stat reports, activity starts and broadcasts, so a
        // short-lived context here would be held for as long as the singleton lives.
        this.context = context;
        killAppResultReceiver = new KillAppResultBroadcastReceiver();
        context.registerReceiver(killAppResultReceiver, new IntentFilter("android.intent.action.KILL_APP.RESULT"));
        appStatusReceiver = new AppStatusBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        context.registerReceiver(appStatusReceiver, filter);
        // Each call registers another receiver pair and another download listener, so calling init
        // more than once gives duplicate callbacks.
        DownloadManager.getInstance().addListener(new DownloadEventHandler());
    }

    static void updateMediaApps(VspAppManager manager, MediaAppItem[] items) {
        manager.mediaApps = items;
    }

    /**
     * Builds dataDir + "/download/" + name + ".zip"; for example, dataDir "/d" and name "ab12"
     * give "/d/download/ab12.zip", the same file downloadApp checks when appFileMd5 is "ab12".
     */
    public static String getAppZipPath(String appFileName) {
        StringBuffer sb = new StringBuffer(LauncherConfig.dataDir);
        sb.append("/download/").append(appFileName).append(".zip");
        return sb.toString();
    }

    /**
     * 字符串如下格式：str, str1, str3
     */
    public static String joinWithComma(List<String> disPkgs) {
        // An empty list returns "" at once; otherwise the loop has no exit condition and ends only
        // through the return at the last index.
        String pkgs = "";
        int maxIndex = disPkgs.size() - 1;
        if (maxIndex == -1) {
            return pkgs;
        }

        StringBuilder sb = new StringBuilder();
        // The list ["a", "b", "c"] gives "a, b, c", and a single item gives just that item with no
        // separator.
        for (int i = 0; ; i++) {
            sb.append(disPkgs.get(i));
            if (i == maxIndex) {
                return sb.toString();
            }
            sb.append(", ");
        }
    }

    public static void updateRunStatus(String appPkg, int status, long startTime, long endTime) {
        // A package with no stored record is silently ignored.
        VspAppInfo app = VspAppDbManager.getInstance().getByPkg(appPkg);
        if (app != null) {
            LogUtil.d("updateVspAppRunStatus:" + appPkg);
            app.runStatus = status;
            app.startTime = startTime;
            app.endTime = endTime;
            // 更新数据库
            VspAppDbManager manager = VspAppDbManager.getInstance();
            try {
                // Only the three time and status columns of the row whose app_id matches are
                // written. On DbException the changes stay on the loaded object only and nothing
                // is rethrown.
                WhereBuilder builder = WhereBuilder.b("app_id", "=", app.appId);
                KeyValue kv1 = new KeyValue("runStatus", app.runStatus);
                KeyValue kv2 = new KeyValue("startTime", app.startTime);
                KeyValue kv3 = new KeyValue("endTime", app.endTime);
                manager.db.update(VspAppInfo.class, builder, kv1, kv2, kv3);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    public static void putMapExtras(Map<String, String> maps, Intent intent) {
        // A null intent, a null map or an empty map leaves the intent unchanged.
        if (intent != null && maps != null && !maps.isEmpty()) {
            for (Map.Entry<String, String> entry : maps.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Result 0 means success and 1 means failure, as passed by downloadApp and
     * DownloadEventHandler.
     */
    private void notifyDownloadResult(String pkg, int result) {
        LogUtil.d("notifyDownloadResult:" + pkg);
        for (DownloadResultListener listener : this.downloadListeners) {
            listener.onDownloadResult(pkg, result);
        }
    }

    public final void downloadApp(VspAppInfo app) {
        LogUtil.d("downloadApp:" + app);
        // The file is named by its MD5, so a file already in the download folder under that name
        // is reused instead of fetched again.
        String fileName = new StringBuffer(app.appFileMd5).append(".zip").toString();
        String saveDir = new StringBuffer(LauncherConfig.dataDir).append("/download/").toString();
        File file = new File(saveDir, fileName);
        if (file.exists()) {
            LogUtil.d("downloadApp finish:" + app);
            // The cached path reports success straight away, with no download task, no stat event
            // and no database save.
            this.notifyDownloadResult(app.appPkg, 0);
        } else {
            LogUtil.d("downloadApp start:" + app);
            DownloadTask task = new DownloadTask(app.appDownloadUrl, fileName, saveDir, app.appFileMd5, app.appFileSize);
            DownloadManager.getInstance().addTask(task);

            Map<String, String> vals = new HashMap<String, String>();
            vals.put("action", "download");
            vals.put("appId", app.appId);
            vals.put("appPkg", app.appPkg);
            VspStatReporter.reportEvent(this.context, vals);

            VspAppDbManager appDB = VspAppDbManager.getInstance();
            LogUtil.d("addVspApp");
            try {
                // The record is saved so DownloadEventHandler can later find this app by the event
                // URL. A DbException here is only printed, and the task already queued keeps
                // running.
                appDB.db.save(app);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

    }

    public final void addDownloadListener(DownloadResultListener listener) {
        // Listeners already present by equals are not added twice, so each one gets a single
        // callback per result.
        if (!this.downloadListeners.contains(listener)) {
            this.downloadListeners.add(listener);
        }

    }

    public final void notifyStatusListeners(String pkg, int action) {
        for (AppStatusListener listener : this.statusListeners) {
            listener.onAppStatusChanged(pkg, action);
        }
    }

    public final void installApp(String appFileName, String appPkgName, String appId, int installType){
        int code;
        String msg;
        LogUtil.d("installApp:" + appFileName + ";pkg=" + appPkgName + ";pAppId=" + appId);
        // Failure codes sent to reportInstallResult: 1 for an empty path, 2 for a missing file and
        // 3 for a file that yields no package name.
        if (TextUtils.isEmpty(appFileName)) {
            code = 1;
            msg = "filePath is null";
        } else if (!FileUtil.fileExists(appFileName)) {
            code = 2;
            msg = "file is not exist";
        } else {

            String pkg = ApkUtil.getPackageName(this.context, appFileName);
            if (TextUtils.isEmpty(pkg)) {
                code = 3;
                msg = "file is not app";
            } else if (this.pendingInstallApps.containsKey(pkg)) {
                // 不重复安装: an install already pending for the package read from the file is
                // skipped without any report. The entry is cleared only by a PACKAGE_ADDED or
                // PACKAGE_REPLACED broadcast.
                return;
            } else {

                boolean result = false;
                // Existence is checked again just before the intent is built; if the file is gone
                // by then, the call reports code 2 like the earlier check.
                if (!TextUtils.isEmpty(appFileName) && (new File(appFileName)).exists()) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    // FLAG_ACTIVITY_NEW_TASK is needed because context may be an application or
                    // service context rather than an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.parse("file://" + appFileName), "application/vnd.android.package-archive");
                    intent.putExtra("install_type", installType);
                    this.context.startActivity(intent);
                    result = true;
                }

                if (result) {
                    // Success is not reported here; AppStatusBroadcastReceiver reports code 0 once
                    // the package broadcast arrives.
                    this.pendingInstallApps.put(appPkgName, appId);
                    return;
                } else {
                    code = 2;
                    msg = "file is not exist";
                }
            }
        }

        VspStatReporter.reportInstallResult(this.context, appId, appPkgName, code, msg);
    }

    public final void switchStartAppTag(String appId, String appPkg, boolean on) {
        // Records the appId so a later successful kill result for this package can be reported and
        // its run status reset.
        this.appIdsByPkg.put(appPkg, appId);

        // Turning the tag on deletes the ".psv" file and creates the ".vsp" file, and turning it
        // off does the reverse, so only one tag file exists per package after the call.
        String oldSuffix = ".vsp";
        if (on) {
            oldSuffix = ".psv";
        }

        // The path is dataDir joined directly to "startTags/" with no separator added, unlike the
        // download path.
        String oldPath = LauncherConfig.dataDir + "startTags/" + appPkg + oldSuffix;
        LogUtil.d("deleteStartAppTagFile filePath:" + oldPath);
        boolean oldResult = FileUtil.deleteFile(oldPath);
        LogUtil.d("deleteStartAppTagFile result:" + oldResult);

        String newSuffix = ".psv";
        if (on) {
            newSuffix = ".vsp";
        }

        String newPath = LauncherConfig.dataDir + "startTags/" + appPkg + newSuffix;
        LogUtil.d("createStartAppTagFile filePath:" + newPath);
        boolean newResult = FileUtil.createFile(newPath);
        LogUtil.d("createStartAppTagFile result:" + newResult);

    }

    public final void scheduleRunningAppKills() {
        Handler handler = new Handler(Looper.getMainLooper());
        List<VspAppInfo> appInfoList = VspAppDbManager.getInstance().getAll();
        if (appInfoList != null && !appInfoList.isEmpty()) {

            for (VspAppInfo app : appInfoList) {
                // Only apps with runStatus 1 and a positive endTime are scheduled. For example, an
                // endTime 5000 ms ahead posts a kill after 5000 ms, while 500 ms ahead or a time
                // already past kills at once.
                if (app.runStatus == 1) {
                    long now = System.currentTimeMillis();
                    if (app.endTime > 0) {
                        long interval = app.endTime - now;
                        if (interval > 1000) {
                            // The delayed kill runs on the main looper and keeps the record as
                            // loaded now, so later changes to endTime do not move an already
                            // posted kill.
                            handler.postDelayed(new KillAppRunnable(app), interval);
                        } else {
                            this.killApp(app.appPkg);
                        }
                    }
                }
            }
        }
    }

    public final void killApp(String appPkgName) {
        LogUtil.d("killApp:" + appPkgName);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.KILL_APP");
        intent.putExtra("pkg", appPkgName);
        // Only receivers holding "vsp.permission.KILLAPP" get this broadcast; the outcome comes
        // back as KILL_APP.RESULT to KillAppResultBroadcastReceiver.
        this.context.sendBroadcast(intent, "vsp.permission.KILLAPP");
    }

    public final class KillAppResultBroadcastReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d("onReceive:" + action);
            if ("android.intent.action.KILL_APP.RESULT".equals(action)) {
                String pkg = intent.getStringExtra("pkg");
                // A missing "result" extra counts as success, and a false result is ignored
                // entirely.
                boolean result = intent.getBooleanExtra("result", true);
                String msg = intent.getStringExtra("msg");
                if (result) {
                    String appId = stoppingAppIds.get(pkg);
                    LogUtil.d("onStopApp:" + pkg + ",appId=" + appId);
                    // Stats and the run status reset to 0 happen only for packages recorded
                    // through switchStartAppTag, and the entry is removed so a repeated result
                    // does not report twice.
                    if (!TextUtils.isEmpty(appId)) {
                        stoppingAppIds.remove(pkg);

                        Map<String, String> vals = new HashMap<String, String>();
                        vals.put("action", "killApp");
                        vals.put("appId", appId);
                        vals.put("appPkg", pkg);
                        VspStatReporter.reportEvent(VspAppManager.this.context, vals);

                        updateRunStatus(pkg, 0, 0, 0);
                    }
                    // Listeners get action 3 for every successful result, even one for a package
                    // with no recorded appId.
                    notifyStatusListeners(pkg, 3);
                }
            }
        }
    }

    public class AppStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Uri data = intent.getData();
            // A data URI such as "package:com.example.app" gives "com.example.app".
            String appPkgName = data.getSchemeSpecificPart();
            if (action.equals("android.intent.action.PACKAGE_ADDED") || action.equals("android.intent.action.PACKAGE_REPLACED")) {
                VspAppDbManager dbManager = VspAppDbManager.getInstance();
                VspAppInfo appInfo = dbManager.getByPkg(appPkgName);
                // Clearing the pending entry lets installApp start a new install for this package.
                pendingInstallApps.remove(appPkgName);

                // A package with no stored record is reported with appId "0".
                String appId = "0";
                if (appInfo != null) {
                    appId = appInfo.appId;
                }
                VspStatReporter.reportInstallResult(context, appId, appPkgName, 0, "install success");
                notifyStatusListeners(appPkgName, 1);
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED") && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            	removedApps.remove(appPkgName);
            	
            	// 卸载
                String appId = "0";
                VspAppDbManager db = VspAppDbManager.getInstance();
                VspAppInfo app = db.getByPkg(appPkgName);
                if (app != null) {
                	appId = app.appId;
                }
                
                // 统计
                Map<String,String> vals = new HashMap<String,String>();
    			vals.put("action", "uninstall");
    			vals.put("appId", appId);
    			vals.put("appPkg", appPkgName);
    			VspStatReporter.reportEvent(context,vals);
                
                notifyStatusListeners(appPkgName, 4);
            }

        }
    }

    /**
     * Posted by scheduleRunningAppKills to send the kill broadcast for one app when its end time
     * arrives.
     */
    private final class KillAppRunnable implements Runnable {
        private VspAppInfo appInfo;

        public KillAppRunnable(VspAppInfo appInfo) {
            this.appInfo = appInfo;
        }

        @Override
        public final void run() {
            if (this.appInfo != null) {
                VspAppManager.this.killApp(this.appInfo.appPkg);
            }
        }
    }

    /**
     * Created only by init; each engine event is matched to a stored app by its URL, and events
     * matching no app are ignored.
     */
    public final class DownloadEventHandler implements DownloadManager.DownloadListener {
        private DownloadEventHandler() {
        }

        @Override
        public final void onDownloadEvent(DownloadState event) {
            VspAppDbManager db = VspAppDbManager.getInstance();
            VspAppInfo app = db.getByDownloadKey(event.url);
            if (app != null) {
                // Status 103 is reported as success, 113 as an MD5 check failure and 107 as an
                // unknown error; any other status is ignored.
                if (event.status == 103) {
                    // 下载完成
                    VspAppManager.this.notifyDownloadResult(app.appPkg, 0);
                    VspStatReporter.reportDownloadResult(VspAppManager.this.context, app.appId, app.appPkg, 0, "download success");
                } else if (event.status == 113) {
                    // 校验失败
                    VspAppManager.this.notifyDownloadResult(app.appPkg, 1);
                    VspStatReporter.reportDownloadResult(VspAppManager.this.context, app.appId, app.appPkg, 1, "download fial:md5 error");
                } else if (event.status == 107) {
                    // 下载错误
                    VspAppManager.this.notifyDownloadResult(app.appPkg, 1);
                    VspStatReporter.reportDownloadResult(VspAppManager.this.context, app.appId, app.appPkg, 1, "download fial:unknow");
                }
            }
        }
    }

    public interface DownloadResultListener {
        /**
         * Result 0 means the zip is in place and 1 means the download failed.
         */
        void onDownloadResult(String appPkg, int result);
    }

    public interface RequestCallback {
        void onRequestResult(int code);
    }

    public interface AppCallback {
        void onEvent(int action);
    }

    public interface AppStatusListener {
        /**
         * Action 1 means installed or replaced, 3 means killed and 4 means uninstalled.
         */
        void onAppStatusChanged(String appPkg, int action);
    }
}
