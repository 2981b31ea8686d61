/*
 * Contract for a runnable download job that DownloadTaskManager schedules: its persisted record, a
 * priority that picks the executor, a status snapshot, state queries and cancel, reset and
 * markStarted controls.
 */
package com.cyrevo.android.vsp.launcher.download.task;

public interface DownloadTask extends Runnable {

    com.cyrevo.android.vsp.launcher.download.model.DownloadTask getRecord();

    int getPriority();

    void cancel();

    void reset();

    void markStarted();

    DownloadState getStatus();

    boolean isRunning();

    boolean isWaiting();

    boolean isCompleted();

    boolean isFailed();

    boolean canResume();

    interface StatusListener {
        void onStatusChanged(DownloadState state);
    }
}
