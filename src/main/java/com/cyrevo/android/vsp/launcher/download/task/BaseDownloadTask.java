/*
 * Runs one resumable HTTP download on whatever thread calls run and leaves the outcome in the
 * record's state, while subclasses supply the storage side: the temp file, saving the record, the
 * content check and moving the finished file. run saves the record as it starts and again in its
 * finally block, and tells the listener at the start, at most every half second while reading, and
 * at the end unless cancelled.
 */
package com.cyrevo.android.vsp.launcher.download.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xutils.common.util.LogUtil;

/**
 * Fetches record.url over HTTP into getTempFile(record), continuing from that file's length with a
 * Range request. The state it keeps is the record's own, so the manager and the database see the
 * same length, finished and status: 100 waiting, 101 running, 103 done, 107 failed, 113 content id
 * mismatch. cancel() stops the transfer after the chunk being read, and the manager marks the
 * task 106.
 */
public abstract class BaseDownloadTask implements DownloadTask {
    // Progress is handed on at most this often, in milliseconds.
    private static final long PROGRESS_INTERVAL = 500;

    private final com.cyrevo.android.vsp.launcher.download.model.DownloadTask record;
    private final DownloadTask.StatusListener listener;
    /**
     * Both flags are volatile because run's loop reads them on one thread while cancel and the
     * status checks may come from another, and there is no lock.
     */
    private volatile boolean started;
    private volatile boolean cancelled;

    protected BaseDownloadTask(com.cyrevo.android.vsp.launcher.download.model.DownloadTask record, DownloadTask.StatusListener listener) {
        this.record = record;
        this.listener = listener;
    }

    protected abstract void saveRecord(com.cyrevo.android.vsp.launcher.download.model.DownloadTask record);

    protected abstract boolean finishFile(File file);

    protected abstract boolean checkContentId(File file, String contentId);

    protected abstract File getTempFile(com.cyrevo.android.vsp.launcher.download.model.DownloadTask record);

    @Override
    public final com.cyrevo.android.vsp.launcher.download.model.DownloadTask getRecord() {
        return record;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public final void cancel() {
        cancelled = true;
    }

    @Override
    public final void reset() {
        // Clears a cancel and any earlier error and puts the state back to 100, so the same task
        // object can be queued again.
        cancelled = false;
        DownloadState state = getStatus();
        state.error = null;
        state.setStatus(100);
    }

    @Override
    public final void markStarted() {
        started = true;
    }

    @Override
    public final DownloadState getStatus() {
        return record.getState();
    }

    @Override
    public final boolean isRunning() {
        // Follows markStarted, not status: true from markStarted until run's finally block ends.
        return started;
    }

    @Override
    public final boolean isWaiting() {
        return getStatus().status == 100;
    }

    @Override
    public final boolean isCompleted() {
        return getStatus().status == 103;
    }

    @Override
    public final boolean isFailed() {
        // A content mismatch counts as failed just as a transfer error does.
        int status = getStatus().status;
        return status == 107 || status == 113;
    }

    @Override
    public final boolean canResume() {
        // Only a paused task (106) passes; failed ones (107, 113) do not.
        return getStatus().status == 106;
    }

    private void notifyStatus() {
        listener.onStatusChanged(getStatus());
    }

    @Override
    public final void run() {
        DownloadState state = getStatus();
        long begin = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            // A task cancelled while queued returns here; the finally block still records the
            // duration and saves the record, but sends no status.
            if (cancelled) {
                return;
            }
            state.setStatus(101);
            record.startTime = begin;
            // Saved before connecting, so the stored row already shows 101 and the start time
            // while the transfer runs.
            saveRecord(record);
            notifyStatus();
            File temp = getTempFile(record);
            // The bytes already on disk decide where to resume; e.g. a 300-byte temp file asks for
            // bytes=300-.
            long offset = temp.length();
            conn = (HttpURLConnection) new URL(record.url).openConnection();
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            // A server that ignores Range answers 200 with the whole body; offset 0 also makes the
            // stream below overwrite rather than append.
            if (code == HttpURLConnection.HTTP_OK) {
                // The server sends the whole file, so the temp file starts again.
                offset = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException(299, "http response " + code);
            }
            long contentLength = conn.getContentLengthLong();
            if (contentLength >= 0) {
                // Total length is the resume point plus what this response carries; e.g. 300 held
                // and 700 sent gives 1000. An unknown length (-1) leaves the stored length as it
                // was.
                state.length = offset + contentLength;
            }
            state.setFinished(offset);
            long lastNotify = System.currentTimeMillis();
            // Appends only when resuming, so a fresh or restarted download truncates the temp file
            // first.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp, offset > 0)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is checked before each read, so a cancel stops after the chunk in hand
                // is written, and the bytes kept make the next Range start there.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    state.setFinished(state.finished + count);
                    // Bytes are counted on every chunk, but the listener is called at most once
                    // per 500 ms.
                    if (System.currentTimeMillis() - lastNotify >= PROGRESS_INTERVAL) {
                        lastNotify = System.currentTimeMillis();
                        notifyStatus();
                    }
                }
            }
            // After a cancel the partial file is kept and neither the check nor the move is done.
            if (cancelled) {
                return;
            }
            // The content check comes before finishFile, so a mismatched file is never moved into
            // place, and status 113 ends the run without going through 107.
            if (!checkContentId(temp, record.cid)) {
                state.error = new DownloadException(113, "md5 error");
                state.setStatus(113);
            } else if (finishFile(temp)) {
                // Taken from record.file joined with fileName, where the finished file is looked
                // for.
                record.fileLastModified = new File(record.file, record.fileName).lastModified();
                state.setStatus(103);
            } else {
                throw new DownloadException(299, "can not finish file");
            }
        } catch (DownloadException e) {
            fail(e);
        } catch (IOException e) {
            // Other I/O errors become code 299 with the cause kept; valueOf turns a null message
            // into "null".
            fail(new DownloadException(299, String.valueOf(e.getMessage()), e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            started = false;
            // Speed is bytes per second over the whole run, connect time included; e.g. 1000 bytes
            // finished in 500 ms gives 2000. finished counts resumed bytes too, and a duration of
            // 0 gives 0 instead of dividing by zero.
            state.duration = System.currentTimeMillis() - begin;
            state.downloadSpeed = state.duration > 0 ? state.finished * 1000 / state.duration : 0;
            record.time = state.duration;
            saveRecord(record);
            // After a cancel no final status is sent, though the record was still saved just above
            // with the time spent.
            if (!cancelled) {
                notifyStatus();
            }
        }
    }

    private void fail(DownloadException e) {
        // A transfer stopped by cancel() is a pause, not a failure.
        if (!cancelled) {
            LogUtil.e("download failed: " + e.getMessage());
            getStatus().error = e;
            getStatus().setStatus(107);
        }
    }
}
