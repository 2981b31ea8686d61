package com.cyrevo.android.vsp.launcher.download.model;

import com.cyrevo.android.vsp.launcher.download.task.DownloadState;

import java.io.File;

/**
 * 下载记录: one row of the download table. url is the source address and the task's key, fileName
 * the name of the file inside the save folder file, and cid the MD5 the file is checked against.
 */
public final class DownloadTask implements Comparable<DownloadTask> {
    public int id;
    public String fileName;
    public String url;
    public File file;
    public long fileLastModified;
    public String cid;
    public long startTime;
    public long time;
    public long createTime;
    public boolean can3gDownload;
    private final DownloadState state = new DownloadState();

    public DownloadTask(int id, String fileName, String url, File file, long length, long finished, int status,
                        long fileLastModified, String cid, long startTime, long time, long createTime,
                        boolean can3gDownload) {
        this.id = id;
        this.fileName = fileName;
        this.url = url;
        this.file = file;
        this.fileLastModified = fileLastModified;
        this.cid = cid;
        this.startTime = startTime;
        this.time = time;
        this.createTime = createTime;
        this.can3gDownload = can3gDownload;
        state.url = url;
        state.length = length;
        state.finished = finished;
        state.status = status;
    }

    public DownloadTask(String url, String fileName, String saveDir, String md5, long size) {
        this(0, fileName, url, new File(saveDir), size, 0, 0, 0, md5, 0, 0, System.currentTimeMillis(), false);
    }

    /**
     * The live state of this download (length, finished, status), shared with its task.
     */
    public DownloadState getState() {
        return state;
    }

    // Records are restored in the order they were stored.
    @Override
    public int compareTo(DownloadTask other) {
        return Integer.compare(id, other.id);
    }
}
