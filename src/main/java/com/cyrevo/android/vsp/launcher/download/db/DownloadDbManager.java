/*
 * Write-side gateway and process-wide entry point for stored download tasks. Inserts, deletes and
 * updates go straight to the writable database of downloadDao's helper, while reads are forwarded
 * to DownloadDao. Write methods are synchronized on the single instance, and every exception is
 * logged rather than thrown.
 */
package com.cyrevo.android.vsp.launcher.download.db;

import android.database.sqlite.SQLiteDatabase;

import com.cyrevo.android.vsp.launcher.download.model.DownloadTask;
import com.cyrevo.android.vsp.launcher.download.task.DownloadState;

import org.xutils.common.util.LogUtil;

/**
 * 下载数据库的管理类
 */

public final class DownloadDbManager {
    public DownloadDbHelper dbHelper;
    /**
     * Must be assigned before use. In the write methods, a null value causes an exception that is
     * caught and logged, so nothing is written. In queryByUrl, it throws.
     */
    public DownloadDao downloadDao;
    private static DownloadDbManager instance;

    static {
        // Created eagerly in the static initializer, so getInstance never returns null.
        instance = new DownloadDbManager();
    }

    private DownloadDbManager() {
    }

    public static DownloadDbManager getInstance() {
        return instance;
    }

    // 下载任务入库
    public synchronized void insert(DownloadTask downloadTask) {
        try {
            // The twelve values are listed in the same order as the column list. can3gDownload is
            // stored as 1 or 0, matching how DownloadDao reads it back. The id is left to
            // autoincrement.
            downloadDao.dbHelper.getWritableDatabase().execSQL(
                    "insert into download(filename,filepath,url,length,finished,status,fileLastModified,cid,startTime,time,createTime,can3gDownload) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{downloadTask.fileName, downloadTask.file.getAbsolutePath(), downloadTask.url,
                            downloadTask.getState().length, downloadTask.getState().finished,
                            downloadTask.getState().status, downloadTask.fileLastModified,
                            downloadTask.cid, downloadTask.startTime, downloadTask.time,
                            downloadTask.createTime, downloadTask.can3gDownload ? 1 : 0});
        } catch (Exception ex) {
            LogUtil.e(ex.fillInStackTrace().getMessage());
        }
    }

    // 根据 url 删除对象
    public synchronized void delete(String url) {
        if (url != null) {
            try {
                // Removes every row with this URL, not just the first one.
                downloadDao.dbHelper.getWritableDatabase().execSQL("delete from download where url = ?", new Object[]{url});
            } catch (Exception ex) {
                LogUtil.e(ex.fillInStackTrace().getMessage());
            }
        }
    }

    // 根据 url 查询对象
    public DownloadTask queryByUrl(String url) {
        // Not synchronized, so it may run while a write method holds the lock.
        return downloadDao.findByUrl(url);
    }

    // 下载任务更新
    public synchronized void update(DownloadTask downloadTask) {
        try {
            SQLiteDatabase db = downloadDao.dbHelper.getWritableDatabase();
            DownloadState state = downloadTask.getState();
            String url = downloadTask.url;
            if (url != null) {
                // Only progress, status, timing and the 3G flag are rewritten. The filename,
                // filepath, cid and createTime keep their inserted values. If no row has this URL,
                // nothing changes.
                db.execSQL("update download set length = ?, finished = ?, status = ?, fileLastModified = ?, startTime = ?, time= ? , can3gDownload=? where url = ?",
                        new Object[]{state.length, state.finished, state.status,
                                downloadTask.fileLastModified, downloadTask.startTime,
                                downloadTask.time, downloadTask.can3gDownload ? 1 : 0, url});
            }
        } catch (Exception ex) {
            LogUtil.e(ex.fillInStackTrace().getMessage());
        }
    }
}
