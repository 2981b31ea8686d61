/*
 * Exercises the download database through DownloadDbManager and its DAO. One test stores a record,
 * reads it back by URL, changes its state and 3G flag, and deletes it; the other calls the
 * helper's downgrade and upgrade hooks directly on the open SQLite database to see which version
 * changes keep rows and which rebuild the table.
 */
package com.cyrevo.android.vsp.launcher.download.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.cyrevo.android.vsp.launcher.LauncherTestBase;
import com.cyrevo.android.vsp.launcher.download.model.DownloadTask;

import org.junit.Test;

public class DownloadDbManagerTest extends LauncherTestBase {
    private static final String URL = "http://localhost/a.apk";
    private final DownloadDbManager db = DownloadDbManager.getInstance();
    private final DownloadDao dao = db.downloadDao;

    @Test
    public void recordsAreStoredUpdatedFoundAndDeletedByUrl() {
        db.insert(new DownloadTask(URL, "a.zip", "/data/download", "cid", 500));
        DownloadTask stored = db.queryByUrl(URL);
        // The stored id is positive although the five-argument constructor set 0.
        assertTrue(stored.id > 0);
        assertEquals("a.zip", stored.fileName);
        assertEquals("/data/download", stored.file.getPath());
        assertEquals("cid", stored.cid);
        assertEquals(500, stored.getState().length);
        assertFalse(stored.can3gDownload);

        // The state is changed directly on the object, so update must write the state's fields as
        // well as the record's own.
        stored.getState().status = 106;
        stored.getState().finished = 200;
        stored.can3gDownload = true;
        db.update(stored);
        DownloadTask updated = dao.findAll().get(0);
        assertEquals(106, updated.getState().status);
        assertEquals(200, updated.getState().finished);
        assertTrue(updated.can3gDownload);
        assertTrue(dao.exists(URL));
        // A null URL is reported absent rather than matched.
        assertFalse(dao.exists(null));

        db.delete(URL);
        assertFalse(dao.exists(URL));
        assertNull(dao.findByUrl(URL));
        assertTrue(dao.findAll().isEmpty());
    }

    @Test
    public void downgradeRebuildsUpgradeToThreeKeepsRowsOtherUpgradesRebuild() {
        DownloadDbHelper helper = db.dbHelper;
        SQLiteDatabase sql = helper.getWritableDatabase();
        db.insert(new DownloadTask(URL, "a.zip", "/d", null, 0));
        // The row inserted just before is gone after this downgrade, so the table is rebuilt
        // empty.
        helper.onDowngrade(sql, 4, 1);
        assertTrue(dao.findAll().isEmpty());

        // Rebuilds the table as it was before can3gDownload existed, to test the 2-to-3 step on a
        // real old row.
        sql.execSQL("drop table download");
        sql.execSQL("create table download(id integer primary key autoincrement, filename text, filepath text, url text,"
                + " length long, finished long, status integer, fileLastModified long, cid text, startTime long,"
                + " time long, createTime long)");
        sql.execSQL("insert into download(filename, filepath, url) values ('a.zip', '/d', ?)", new Object[]{URL});
        helper.onUpgrade(sql, 2, 3);
        // The old row survives the 2-to-3 upgrade and reads back with can3gDownload false.
        assertFalse(dao.findByUrl(URL).can3gDownload);

        // Upgrading 3 to 4 empties the table, yet the rebuilt table still takes inserts.
        helper.onUpgrade(sql, 3, 4);
        assertTrue(dao.findAll().isEmpty());
        db.insert(new DownloadTask(URL, "a.zip", "/d", null, 0));
        assertTrue(dao.exists(URL));
    }
}
