/*
 * Maps one delivered app to a row of the vsp_app table through xUtils annotations, keyed by
 * app_id, which the code supplies rather than the database generating it.
 */
package com.cyrevo.android.vsp.launcher.vspapp;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 应用信息: one app the launcher delivers, as stored in the app database.
 */
@Table(name = "vsp_app")
public class VspAppInfo {
    @Column(name = "app_id", isId = true, autoGen = false)
    public String appId;

    @Column(name = "appPkg")
    public String appPkg;

    @Column(name = "appFileMd5")
    public String appFileMd5;

    /**
     * Also the key by which an app is found from its download task.
     */
    @Column(name = "appDownloadUrl")
    public String appDownloadUrl;

    @Column(name = "appFileSize")
    public long appFileSize;

    @Column(name = "installType")
    public int installType;

    @Column(name = "runStatus")
    public int runStatus;

    @Column(name = "startTime")
    public long startTime;

    @Column(name = "endTime")
    public long endTime;
}
