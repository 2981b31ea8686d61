package com.cyrevo.android.vsp.launcher.vspapp.db;

import com.cyrevo.android.vsp.launcher.vspapp.VspAppInfo;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 应用数据库. Opened on first use, so xUtils must be set up before then. The look-ups give null
 * when nothing matches or the table is not there yet.
 */
public final class VspAppDbManager {
    private static VspAppDbManager instance;
    public DbManager db;

    private VspAppDbManager() throws DbException {
        db = x.getDb(new DbManager.DaoConfig().setDbName("vspapp.db"));
    }

    public static synchronized VspAppDbManager getInstance() {
        if (instance == null) {
            try {
                instance = new VspAppDbManager();
            } catch (DbException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public VspAppInfo getByPkg(String appPkg) {
        return findFirst("appPkg", appPkg);
    }

    /**
     * The app whose download address is the download task's key.
     */
    public VspAppInfo getByDownloadKey(String key) {
        return findFirst("appDownloadUrl", key);
    }

    public List<VspAppInfo> getAll() {
        try {
            return db.findAll(VspAppInfo.class);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
            return null;
        }
    }

    private VspAppInfo findFirst(String column, String value) {
        try {
            return db.selector(VspAppInfo.class).where(column, "=", value).findFirst();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
            return null;
        }
    }
}
