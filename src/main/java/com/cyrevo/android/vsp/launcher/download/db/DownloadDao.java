/*
 * Reads download task rows from the "download" table and turns them into DownloadTask objects,
 * using the helper that BaseDao holds. The three queries share the same pattern: each opens a
 * readable database, runs a raw query, maps or checks the rows, logs any exception instead of
 * throwing it, and closes the cursor in a finally block. Callers therefore get an empty list, a
 * null task or false when something fails, rather than an error.
 */
package com.cyrevo.android.vsp.launcher.download.db;

import android.database.Cursor;

import com.cyrevo.android.vsp.launcher.download.model.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * 针对下载任务具体的操作
 */

public final class DownloadDao extends BaseDao<DownloadTask> {

    public DownloadDao(DownloadDbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns every stored task in cursor order. If a row fails to map, the loop stops there and
     * the tasks read so far are returned.
     */
    public final List<DownloadTask> findAll() {
        Cursor cursor = null;
        List<DownloadTask> taskList = new ArrayList<DownloadTask>();
        try {
            cursor = dbHelper.getReadableDatabase().rawQuery("select * from download", new String[0]);
            while (cursor.moveToNext()) {
                // Each column is looked up by name, so the column order in the table does not
                // matter. A stored can3gDownload value of 1 becomes true, and any other value
                // becomes false.
                DownloadTask task = new DownloadTask(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("filename")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        new File(cursor.getString(cursor.getColumnIndex("filepath"))),
                        cursor.getLong(cursor.getColumnIndex("length")),
                        cursor.getLong(cursor.getColumnIndex("finished")),
                        cursor.getInt(cursor.getColumnIndex("status")),
                        cursor.getLong(cursor.getColumnIndex("fileLastModified")),
                        cursor.getString(cursor.getColumnIndex("cid")),
                        cursor.getLong(cursor.getColumnIndex("startTime")),
                        cursor.getLong(cursor.getColumnIndex("time")),
                        cursor.getLong(cursor.getColumnIndex("createTime")),
                        cursor.getInt(cursor.getColumnIndex("can3gDownload")) == 1);
                taskList.add(task);
            }
        } catch (Exception ex) {
            // The exception is only logged. Callers cannot tell a failed read from an empty table.
            LogUtil.e(ex.fillInStackTrace().getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return taskList;
    }

    /**
     * Returns null for a null URL, when no row matches, or when the query fails. If several rows
     * share the URL, only the first one the cursor returns is used.
     */
    public final DownloadTask findByUrl(String url) {
        DownloadTask task = null;
        if (url != null) {
            Cursor cursor = null;
            try {
                // The URL is passed as a bound argument rather than joined into the SQL string, so
                // quotes in it cannot break the statement.
                cursor = dbHelper.getReadableDatabase().rawQuery("select * from download where url = ?", new String[]{url});
                if (cursor.moveToNext()) {
                    task = new DownloadTask(cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("filename")),
                            url,// 直接使用查询参数
                            new File(cursor.getString(cursor.getColumnIndex("filepath"))),
                            cursor.getLong(cursor.getColumnIndex("length")),
                            cursor.getLong(cursor.getColumnIndex("finished")),
                            cursor.getInt(cursor.getColumnIndex("status")),
                            cursor.getLong(cursor.getColumnIndex("fileLastModified")),
                            cursor.getString(cursor.getColumnIndex("cid")),
                            cursor.getLong(cursor.getColumnIndex("startTime")),
                            cursor.getLong(cursor.getColumnIndex("time")),
                            cursor.getLong(cursor.getColumnIndex("createTime")),
                            cursor.getInt(cursor.getColumnIndex("can3gDownload")) == 1);
                }
            } catch (Exception ex) {
                LogUtil.e(ex.fillInStackTrace().getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return task;
    }

    /**
     * Checks only whether at least one row matches. A null URL or a failed query both give false.
     */
    public final boolean exists(String url) {
        boolean found = false;
        if (url != null) {
            Cursor cursor = null;
            try {
                cursor = dbHelper.getReadableDatabase().rawQuery("select * from download where url = ?", new String[]{url});
                found = cursor.moveToNext();
            } catch (Exception ex) {
                LogUtil.e(ex.fillInStackTrace().getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return found;
    }
}
