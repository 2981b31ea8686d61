/*
 * Base class that holds the shared download database helper for its subclasses.
 */
package com.cyrevo.android.vsp.launcher.download.db;

/**
 * 数据库操作基类
 */

public abstract class BaseDao<T> {

    DownloadDbHelper dbHelper;

    public BaseDao(DownloadDbHelper downloadDbHelper) {
        dbHelper = downloadDbHelper;
    }
}
