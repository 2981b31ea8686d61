/*
 * Drives the download engine against a local test server: tasks are started through the engine or
 * the download manager, and their progress is checked three ways, through the listener log in
 * heard, the engine's in-memory task table and the database rows. Each test first sets up the
 * network with wifi() or leaves it off, and chooses the served bytes. It then waits with await or
 * idle for the expected state before checking files under dir. Status and error codes are compared
 * as plain numbers, so any change to them must be matched here.
 */
package com.cyrevo.android.vsp.launcher.download.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cyrevo.android.vsp.launcher.LauncherTestBase;
import com.cyrevo.android.vsp.launcher.config.LauncherConfig;
import com.cyrevo.android.vsp.launcher.download.DownloadManager;
import com.cyrevo.android.vsp.launcher.download.db.DownloadDbManager;
import com.cyrevo.android.vsp.launcher.download.model.DownloadTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;

public class DownloadTaskManagerTest extends LauncherTestBase {
    private final DownloadTaskManager engine = DownloadTaskManager.getInstance();
    private final DownloadDbManager db = DownloadDbManager.getInstance();
    private final File dir = new File(LauncherConfig.dataDir, "download");
    /**
     * A fixed 30000-byte body; pausedTasksResumeFromTheirKodFiles stalls the server at 10000 of
     * them, leaving 20000 to fetch after the pause.
     */
    private final byte[] body = new byte[30000];
    private final List<DownloadState> heard = new CopyOnWriteArrayList<>();

    {
        // Seed 7 makes the body identical on every run, so a checksum or byte mismatch reproduces
        // exactly.
        new Random(7).nextBytes(body);
        DownloadManager.getInstance().addListener(state -> {
            // Fails if any state callback arrives off the main looper thread.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            heard.add(state);
        });
    }

    /**
     * Every task made here saves to app.zip in dir, so tests that use it share one target name.
     */
    private DownloadTask record(String url, String md5, long size) {
        return new DownloadTask(url, "app.zip", dir.getPath(), md5, size);
    }

    /**
     * Throws NullPointerException once the engine has dropped the task, so it is only called while
     * the task is still held.
     */
    private int status(String url) {
        return engine.getTask(url).getStatus().status;
    }

    @Test
    public void taskAddedThroughDownloadManagerIsHeardThroughTo103() throws Exception {
        String url = serve(body);
        wifi();
        DownloadManager.getInstance().addTask(record(url, md5(body), body.length));
        // The expected order is 112, 100, 101 and finally 103; after 103 the temporary .kod file
        // is gone and the task has left both the engine and the database.
        await(() -> !heard.isEmpty() && heard.get(heard.size() - 1).status == 103);
        assertEquals(112, heard.get(0).status);
        assertEquals(100, heard.get(1).status);
        assertEquals(101, heard.get(2).status);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "app.zip").toPath()));
        assertFalse(new File(dir, "app.zip.kod").exists());
        assertNull(engine.getTask(url));
        assertFalse(db.downloadDao.exists(url));
    }

    @Test
    public void wrongMd5Ends113AndServerErrorEnds107() throws Exception {
        String url = serve(body);
        // A path the server does not serve, so this task ends on a server error rather than a
        // checksum error.
        String missing = url.replace("file.apk", "missing");
        wifi();
        // A well-formed md5 that cannot match the body, so the completed download fails its check
        // and app.zip is not kept.
        engine.startDownload(record(url, "0123456789abcdef0123456789abcdef", body.length));
        engine.startDownload(new DownloadTask(missing, "other.zip", dir.getPath(), null, 0));
        await(() -> status(url) == 113 && status(missing) == 107);
        assertEquals(113, engine.getTask(url).getStatus().error.errorCode);
        assertNotNull(engine.getTask(missing).getStatus().error);
        assertFalse(new File(dir, "app.zip").exists());
        assertEquals(107, db.queryByUrl(missing).getState().status);
    }

    @Test
    public void pausedTasksResumeFromTheirKodFiles() throws Exception {
        // The served stream stops at 10000 bytes until release is counted down, so both tasks can
        // be caught mid-transfer.
        stallAt = 10000;
        String url = serve(body);
        String other = url + "?other";
        File dirA = new File(dir, "a");
        File dirB = new File(dir, "b");
        wifi();
        engine.startDownload(new DownloadTask(url, "app.zip", dirA.getPath(), md5(body), body.length));
        engine.startDownload(new DownloadTask(other, "app.zip", dirB.getPath(), md5(body), body.length));
        await(() -> engine.getTask(url).getStatus().finished == stallAt && engine.getTask(other).getStatus().finished == stallAt);
        // With 10000 of 30000 bytes received, pauseTask returns the 20000 still to come.
        assertEquals(body.length - stallAt, engine.pauseTask(url));
        // Pausing by save directory reaches only the task writing into dirB.
        engine.pauseByPath(dirB.getPath());
        // Lets the stalled server go on so the paused connections can end.
        release.countDown();
        await(() -> !engine.getTask(url).isRunning() && !engine.getTask(other).isRunning());
        assertEquals(106, db.queryByUrl(url).getState().status);
        assertEquals(106, db.queryByUrl(other).getState().status);
        // The partial length on disk is where the resumed request must start.
        long kept = new File(dirA, "app.zip.kod").length();
        engine.resumeByPath(dirA.getPath());
        // Only dirA is resumed, so the url task completes and leaves the engine while other stays
        // at 106.
        await(() -> engine.getTask(url) == null);
        assertEquals(106, status(other));
        // Entries 0 and 1 are the first requests of the two tasks, so entry 2 is the resume; with
        // 10000 bytes kept it reads bytes=10000-.
        assertEquals("bytes=" + kept + "-", ranges.get(2));
        assertArrayEquals(body, Files.readAllBytes(new File(dirA, "app.zip").toPath()));
    }

    @Test
    public void taskHeldForWifiRunsOnResumeAll() throws Exception {
        String url = serve(body);
        // No wifi() here, so the task is held: error 211 is heard and it sits at 106 until
        // resumeAll runs with wifi on.
        engine.startDownload(record(url, md5(body), body.length));
        idle();
        assertEquals(211, heard.get(heard.size() - 1).error.errorCode);
        assertEquals(106, status(url));
        wifi();
        engine.resumeAll();
        await(() -> engine.getTask(url) == null);
        assertEquals(103, heard.get(heard.size() - 1).status);
    }

    @Test
    public void startChecksAndUnknownPauseGiveTheirCodes() throws Exception {
        File plainFile = new File(LauncherConfig.dataDir, "plain");
        // A plain file where a directory is expected makes plainFile/sub impossible to create.
        plainFile.createNewFile();
        engine.startDownload(record("", null, 0));
        engine.startDownload(record("no-scheme", null, 0));
        engine.startDownload(new DownloadTask("http://localhost/a", "a.zip", plainFile.getPath() + "/sub", null, 0));
        engine.startDownload(record("http://localhost/b", null, Long.MAX_VALUE / 2));
        engine.startDownload(record("http://localhost/c", null, 0));
        // Dropping the active network and broadcasting the change is what the engine hears as
        // connectivity loss.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        engine.startDownload(record("http://localhost/d", null, 0));
        // An unknown url pauses nothing and returns 0 bytes remaining.
        assertEquals(0, engine.pauseTask("http://localhost/unknown"));
        idle();
        // Only states carrying an error are kept, in the order heard, so the expected codes line
        // up with the calls above in turn.
        List<Integer> codes = heard.stream().filter(state -> state.error != null)
                .map(state -> state.error.errorCode).collect(Collectors.toList());
        assertEquals(List.of(200, 201, 209, 208, 211, 210, 205), codes);
        assertNotNull(engine.getTask("http://localhost/d"));
    }

    @Test
    public void restoreTasksPicksUpStoredRows() throws Exception {
        dir.mkdirs();
        String[] urls = {"http://localhost/waiting", "http://localhost/done", "http://localhost/gone", "http://localhost/other"};
        int[] statuses = {106, 103, 103, 104};
        for (int i = 0; i < urls.length; i++) {
            // Rows share dir and differ in file name fN, url and status: one at 106, two at 103
            // and one at 104.
            db.insert(new DownloadTask(0, "f" + i, urls[i], dir, 10, 5, statuses[i], 0, null, 0, 0, i, false));
        }
        // Only f1 exists, so of the two 103 rows only done has its file on disk.
        new File(dir, "f1").createNewFile();
        // A fresh map empties the engine's task table, so restoreTasks rebuilds it from the
        // database rows alone.
        engine.taskMap = new ConcurrentHashMap<>();
        engine.restoreTasks();
        idle();
        // A finished download whose file is there is announced again, then let go.
        List<String> announced = heard.stream().map(state -> state.url + " " + state.status).collect(Collectors.toList());
        // The waiting row is heard as 112 then 106 twice, the 104 row once, and the row without a
        // file never.
        assertEquals(List.of(urls[0] + " 112", urls[0] + " 106", urls[0] + " 106", urls[1] + " 103", urls[3] + " 104"), announced);
        assertEquals(106, status(urls[0]));
        assertEquals(104, status(urls[3]));
        assertNull(engine.getTask(urls[1]));
        assertNull(engine.getTask(urls[2]));
        // Two of the four rows remain, as many as the tasks the engine still holds.
        assertEquals(2, db.downloadDao.findAll().size());
    }
}
