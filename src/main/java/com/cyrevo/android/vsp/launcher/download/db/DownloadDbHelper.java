/*
 * Opens the download database at a file path chosen by the caller, and creates or rebuilds its
 * single "download" table. A process-wide instance is built on first request. DatabaseContext
 * wraps the caller's context so that SQLiteOpenHelper's open call accepts a full file path.
 * onCreate builds the table, onUpgrade either adds a column or drops and recreates the table, and
 * onDowngrade drops every user table before recreating it.
 */
package com.cyrevo.android.vsp.launcher.download.db;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;

import org.xutils.common.util.LogUtil;

/**
 * 下载数据库
 */

public final class DownloadDbHelper extends SQLiteOpenHelper {
    // 数据库版本号
    final private static int DB_VERSION = 1;
    /**
     * Set by the first getInstance call and reused after that.
     */
    private static DownloadDbHelper instance;

    private DownloadDbHelper(Context context, String dbPath) {
        // The database file name is joined onto dbPath, and the result is handed to the helper as
        // a full path. DatabaseContext then opens that path directly.
        super(new DatabaseContext(context), new File(dbPath, "com.matchvs.union.ad.download").getPath(), null, DB_VERSION);
        LogUtil.d("init db");
    }

    /**
     * The check is not synchronized. Once the instance exists, the context and path passed to
     * later calls are ignored.
     */
    public static DownloadDbHelper getInstance(Context context, String dbPath) {
        if (instance == null) {
            instance = new DownloadDbHelper(context, dbPath);
        }
        return instance;
    }

    private static void createTable(SQLiteDatabase db) {
        LogUtil.d("createTable");
        // The table already includes can3gDownload, so a freshly created database never needs the
        // column added by onUpgrade. Types such as "long" are accepted by SQLite through type
        // affinity.
        StringBuffer buffer = new StringBuffer("create table download");
        buffer.append("(").append("id integer primary key autoincrement").append(",");
        buffer.append("filename text").append(",");
        buffer.append("filepath text").append(",");
        buffer.append("url text").append(",");
        buffer.append("length long").append(",");
        buffer.append("finished long").append(",");
        buffer.append("status integer").append(",");
        buffer.append("fileLastModified long").append(",");
        buffer.append("cid text").append(",");
        buffer.append("startTime long").append(",");
        buffer.append("time long").append(",");
        buffer.append("createTime long ").append(",");
        buffer.append("can3gDownload integer ");
        buffer.append(")");
        try {
            db.execSQL(buffer.toString());
            LogUtil.d("createTabledownload");
        } catch (Exception e) {
            LogUtil.e(e.fillInStackTrace().getMessage());
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        LogUtil.d("onCreate");
        createTable(db);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d("onDowngrade()");
        try {
            Cursor cursor = null;
            try {
                // SQLite builds one "drop table <name>" statement for each user table, skipping
                // Android's metadata table. Each statement is then executed in turn.
                cursor = db.rawQuery("select 'drop table ' || name from sqlite_master where type = 'table' and name <> 'android_metadata'", new String[0]);
                while (cursor.moveToNext()) {
                    String line = cursor.getString(0);
                    LogUtil.d(line);
                    db.execSQL(line);
                }
                cursor.close();
            } catch (Exception ex) {
                LogUtil.w("dropAllTables.error" + ex.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Runs even if dropping the tables failed part way, because that error is caught and
            // logged above.
            onCreate(db);
            LogUtil.d("onDowngrade().success");
            return;
        } catch (Exception ex) {
            // 重建失败时交给父类处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onDowngrade(db, oldVersion, newVersion);
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d("onUpgrade");
        // Only a move from below version 3 to version 3 or higher adds the column. The default of
        // 0 makes existing rows read as false in DownloadDao. For example, going from 2 to 3 adds
        // the column, but going from 3 to 4 takes the else branch.
        if (oldVersion < 3 && newVersion >= 3) {
            StringBuffer buffer = new StringBuffer("alter table download");
            buffer.append(" add column can3gDownload integer default 0");
            try {
                db.execSQL(buffer.toString());
            } catch (Exception ex) {
                LogUtil.e(ex.fillInStackTrace().getMessage());
            }
        } else {
            try {
                // This branch removes every stored task before rebuilding the table.
                db.execSQL("drop table if exists download");
            } catch (Exception ex) {
                LogUtil.e(ex.fillInStackTrace().getMessage());
            }
            createTable(db);
        }
    }

    // 以完整路径打开数据库，使其可存放在自定义目录
    private static final class DatabaseContext extends ContextWrapper {
        public DatabaseContext(Context context) {
            super(context);
        }

        @Override
        public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            File file = new File(name);
            // Ignores mode and opens the file directly, creating it if needed, with localized
            // collators turned off.
            return SQLiteDatabase.openDatabase(file.getPath(), factory, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }

        @Override
        public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            File file = new File(name);
            // On API levels above 15, the call goes to the wrapped context with the absolute path
            // and write-ahead logging mode, and the given factory and error handler are not used.
            // Older levels open the file directly, as in the overload above.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ?
                    super.openOrCreateDatabase(file.getAbsolutePath(), Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null) :
                    SQLiteDatabase.openDatabase(file.getPath(), factory, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }
}
