/*
 * Fronts the download engine as a singleton. init wires the engine's database helper, DAO, task
 * map, comparator and executors, restores the stored tasks and then flags the engine started,
 * while addTask passes a task straight to the engine. Listeners registered here hear each
 * DownloadState through StatusDispatcher, which reaches the shared listener list through the
 * static instance.
 */
package com.cyrevo.android.vsp.launcher.download;

import android.content.Context;

import com.cyrevo.android.vsp.launcher.download.db.DownloadDao;
import com.cyrevo.android.vsp.launcher.download.db.DownloadDbHelper;
import com.cyrevo.android.vsp.launcher.download.db.DownloadDbManager;
import com.cyrevo.android.vsp.launcher.download.model.DownloadTask;
import com.cyrevo.android.vsp.launcher.download.task.DownloadState;
import com.cyrevo.android.vsp.launcher.download.task.DownloadTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * 下载管理: the app's way into the download engine, and the listeners that hear its states.
 */
public final class DownloadManager {
    private static DownloadManager instance = new DownloadManager();
    /**
     * Copy-on-write, so a dispatcher going through the list on one thread is not disturbed by a
     * listener added from another; each add copies the array.
     */
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Sets the engine going: its database in dbDir, its executors, then the stored tasks.
     */
    public final void init(Context context, String dbDir) {
        DownloadTaskManager engine = DownloadTaskManager.getInstance();
        DownloadDbManager dbManager = DownloadDbManager.getInstance();
        // The helper must exist before the DAO, which is built on it.
        dbManager.dbHelper = DownloadDbHelper.getInstance(context, dbDir);
        dbManager.downloadDao = new DownloadDao(dbManager.dbHelper);
        engine.dbManager = dbManager;
        // Every engine field is filled before restoreTasks runs and before started is set; the
        // normal pool runs at most two tasks at once, the priority executor one at a time.
        engine.taskMap = new ConcurrentHashMap<>();
        engine.comparator = engine.new TaskComparator();
        engine.normalExecutor = Executors.newFixedThreadPool(2);
        engine.priorityExecutor = Executors.newSingleThreadExecutor();
        engine.deniedUrls = new ArrayList<>();
        engine.restoreTasks();
        // Set last, so started reads true only after restoreTasks has returned.
        engine.started = true;
    }

    public final void addTask(DownloadTask task) {
        DownloadTaskManager.getInstance().startDownload(task);
    }

    public final void addListener(DownloadListener listener) {
        // A listener already present, by equals, is not added again, so it hears each state once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public interface DownloadListener {
        void onDownloadEvent(DownloadState state);
    }

    /**
     * Posted to the main thread by the engine: hands one state to every listener.
     */
    public static final class StatusDispatcher implements Runnable {
        private final DownloadState state;

        public StatusDispatcher(DownloadState state) {
            this.state = state;
        }

        @Override
        public final void run() {
            // The list is read when run executes, not when the dispatcher is built, so a listener
            // added in between also hears this state.
            for (DownloadListener listener : instance.listeners) {
                listener.onDownloadEvent(state);
            }
        }
    }
}
