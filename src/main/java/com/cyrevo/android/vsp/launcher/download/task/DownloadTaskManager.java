/*
 * Schedules file downloads through one process-wide instance. startDownload checks a record's url,
 * file name, storage and network, wraps it in a FileDownloadTask, stores it in the database and
 * taskMap, then runs it on the priority or normal executor. restoreTasks rebuilds tasks from
 * database rows, and pauseTask, pauseByPath, resumeByPath and resumeAll act on tasks already in
 * taskMap. Status changes raised here pass through onStatusChanged, which posts a snapshot to the
 * main thread and drops tasks that reach status 105 or 103. Tasks are built with this manager as
 * their listener. The constructor leaves the public collaborator fields unset, so the caller
 * assigns them.
 */
package com.cyrevo.android.vsp.launcher.download.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyrevo.android.vsp.launcher.download.DownloadManager;
import com.cyrevo.android.vsp.launcher.download.NetWorkManager;
import com.cyrevo.android.vsp.launcher.download.db.DownloadDbManager;
import com.cyrevo.android.vsp.launcher.download.storage.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.xutils.common.util.LogUtil;

// 任务调度管理
public final class DownloadTaskManager implements DownloadTask.StatusListener {

    /**
     * URLs listed here are refused by startDownload. It is null after construction and must be
     * set before a URL matching the URL pattern is started.
     */
    public List<String> deniedUrls;
    /**
     * Created with the main looper on the first onStatusChanged call if still null.
     */
    public Handler mainHandler;
    /**
     * Used only by resumeAll, to order entries when more than one task is mapped.
     */
    public TaskComparator comparator;
    public DownloadDbManager dbManager;
    /**
     * priorityExecutor runs tasks whose getPriority() is 1, and normalExecutor runs all others.
     */
    public ExecutorService normalExecutor;
    public ExecutorService priorityExecutor;
    /**
     * Keyed by hashKey(url), not by the url itself, so two urls with equal hashCode share
     * one entry.
     */
    public Map<String, DownloadTask> taskMap;
    public boolean started;
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static DownloadTaskManager instance = new DownloadTaskManager();

    private DownloadTaskManager() {
        deniedUrls = null;
        started = false;
    }

    public static DownloadTaskManager getInstance() {
        return instance;
    }

    /**
     * The DB row is inserted when the url is new, even if taskMap is null. The map keeps the
     * first task stored under a key, so a second add for the same key is ignored.
     */
    private synchronized void addTask(String keyUrl, DownloadTask task) {
        String key = hashKey(keyUrl);
        com.cyrevo.android.vsp.launcher.download.model.DownloadTask downloadTask = task.getRecord();
        if (!dbManager.downloadDao.exists(downloadTask.url)){
            dbManager.insert(downloadTask);
        }
        if (taskMap != null && !taskMap.containsKey(key)){
            // Re-reads the row by url to get the id the database holds, whether the row was just
            // inserted or already existed.
            com.cyrevo.android.vsp.launcher.download.model.DownloadTask stored = dbManager.queryByUrl(task.getRecord().url);
            LogUtil.d("add task id: " + stored.id);
            // Copies the stored id from the DB row onto the in-memory record, so both carry the
            // same value.
            task.getRecord().id = stored.id;
            taskMap.put(hashKey(keyUrl), task);
        }
    }

    private void updateRecord(DownloadTask task) {
        if (task != null && task.getRecord() != null)
            dbManager.update(task.getRecord());
    }

    /**
     * Turns a url into its String.hashCode as decimal text, e.g. "a" gives "97"; a null url maps
     * to an empty key.
     */
    private static String hashKey(String url){
        return url != null ? String.valueOf(url.hashCode()) : "";
    }

    /**
     * Restarts a mapped task only when it reports canResume. It resets the task and publishes the
     * reset state, and only if the task is not running does it mark it started and hand it to the
     * executor chosen by priority. Unknown urls and tasks that cannot resume are ignored.
     */
    private void autoResumeTask(String url){
        DownloadTask task = getTask(url);
        if (task != null && task.canResume()){
            LogUtil.d("task status:" + task.getStatus().status);
            LogUtil.d("autoResumeDownloadTask:" + url);
            task.reset();
            DownloadState downloadState = task.getStatus().copy();
            onStatusChanged(downloadState);
            LogUtil.d("autoResumeDownloadTask:isRuning"+task.isRunning());
            if (!task.isRunning()){
                task.markStarted();
                if (task.getPriority() == 1)
                    priorityExecutor.execute(task);
                else
                    normalExecutor.execute(task);
            }
        }
    }

    private synchronized boolean containsTask(String url){
        String key = hashKey(url);
        return taskMap != null ? taskMap.containsKey(key) : false;
    }

    /**
     * Clears both memory and the database; the DB row is deleted even when the url was not mapped.
     */
    private synchronized void removeTask(String url){
        String key = hashKey(url);
        if (taskMap != null && taskMap.containsKey(key))
            taskMap.remove(key);
        if (dbManager != null)
            dbManager.delete(url);
    }

    /**
     * Null states are ignored. A copy of the state is posted through
     * DownloadManager.StatusDispatcher, so the caller may keep changing its own object. Status 105
     * or 103 also removes the task from taskMap and deletes its DB row. That removal happens on
     * the calling thread, before the posted dispatch runs.
     */
    @Override
    public final void onStatusChanged(DownloadState state) {
        if (state != null) {
            LogUtil.d(state.toString());
            int status = state.status;
            if (mainHandler == null)
                mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new DownloadManager.StatusDispatcher(state.copy()));
            if (status == 105 || status == 103)
                removeTask(state.url);
        }
    }

    /**
     * record.url is the key and source address, while record.fileName is the file name inside
     * record.file. A null record returns silently with no status posted.
     */
    public final void startDownload(com.cyrevo.android.vsp.launcher.download.model.DownloadTask record) {
        // Early rejections below report this 108 state with their own error code.
        DownloadState downloadState = new DownloadState();
        downloadState.setStatus(108);
        if (record == null) {
            downloadState.url = "";
        } else if (TextUtils.isEmpty(record.url) || TextUtils.isEmpty(record.fileName)){
            downloadState.error = new DownloadException(200, "url or filename is empty");
            onStatusChanged(downloadState);
        } else {
            String url = record.url;
            downloadState.url = url;
            boolean allowed = false;
            // filter url: a well-formed url is rejected when it is found in the list
            if (Pattern.compile("[a-zA-z]+://[^\\s]*").matcher(url).find()){
                allowed = true;
                for (String deniedUrl : deniedUrls) {
                    if (deniedUrl.equals(url)) {
                        allowed = false;
                        break;
                    }
                }
            }
            if (!allowed) {
                downloadState.error = new DownloadException(201, "url is not legal");
                onStatusChanged(downloadState);
            } else {
                // A url already in the map is ignored and posts no status.
                if (!containsTask(url)){
                    // When the record has no state, totalSize stays 0, so the space check below
                    // then needs only more than 0 available.
                    long totalSize = 0;
                    DownloadState recordState = record.getState();
                    if (recordState != null)
                        totalSize = recordState.length;
                    File file = record.file;
                    try {
                        if (file == null)
                            throw new DownloadException(200, "save file path is null");
                        String path = file.getPath();
                        if (!FileUtils.isWritable(path)){
                            LogUtil.w("downloadEngine checkSpace can't write");
                            throw new DownloadException(209, "storage can not write");
                        }
                        // keep 20% headroom over the expected file size
                        if (totalSize * 1.2 >= FileUtils.getAvailableSpace(path)) {
                            // e.g. a file of length 1000 needs more than 1200 available; with
                            // exactly 1200 the product equals the space and error 208 is raised.
                            throw new DownloadException(208, "storage space not enough");
                        }
                        // The task is built before the network check, so a download blocked by the
                        // network is still stored in taskMap and the database with status 106, the
                        // same status pauseTask sets.
                        FileDownloadTask task = new FileDownloadTask(record, this.dbManager, this);
                        // Reaching this point means the storage checks passed; 112 is posted
                        // before the network decides whether the task runs.
                        downloadState = new DownloadState();
                        downloadState.setStatus(112);
                        downloadState.url = url;
                        onStatusChanged(downloadState);
                        DownloadException networkError = null;
                        // Types 0 and 7 stop with 210. Types 3, 4 and 5 stop with 211 unless
                        // record.can3gDownload is true, in which case they fall through and start like
                        // any other type.
                        int networkType = NetWorkManager.getInstance().networkType;
                        switch (networkType) {
                            case 0:
                            case 7:
                                networkError = new DownloadException(210, "network disconnect");
                                break;
                            case 3:
                            case 4:
                            case 5:
                                if (!record.can3gDownload) {
                                    networkError = new DownloadException(211, "network is mobile network,can not download");
                                    break;
                                }
                            default:
                        }
                        if (networkError != null) {
                            // The blocked task is cancelled and its record state set to 106 before
                            // it is stored. Two states are then posted: a plain 106 copy, then the
                            // same record state with the network error attached. The error is set
                            // after the copy, so the first post carries none.
                            task.cancel();
                            recordState = record.getState();
                            recordState.setStatus(106);
                            addTask(url, task);
                            onStatusChanged(recordState.copy());
                            recordState.error = networkError;
                            onStatusChanged(recordState);
                        } else {
                            task.reset();
                            // The task enters taskMap before it is executed, so getTask and
                            // pauseTask can find it as soon as it runs.
                            addTask(url, task);
                            recordState = record.getState();
                            onStatusChanged(recordState.copy());
                            task.markStarted();
                            if (task.getPriority() == 1) {
                                if (priorityExecutor != null)
                                    priorityExecutor.execute(task);
                            } else {
                                if (normalExecutor != null)
                                    normalExecutor.execute(task);
                            }
                        }
                    } catch (DownloadException ex) {
                        // Storage errors 200, 208 and 209 are thrown before the 112 state replaces
                        // it, so they are posted with status 108.
                        downloadState.error = ex;
                        onStatusChanged(downloadState);
                    }
                }
            }
        }
    }

    /**
     * Pauses each mapped task whose record directory path starts with the given text. This is a
     * plain string prefix, so "/sdcard" matches both "/sdcard/dl" and "/sdcard2/x".
     */
    public final void pauseByPath(String path){
        if (taskMap != null && !taskMap.isEmpty()) {
            LogUtil.d("autoPauseDownloadTasks" + taskMap.size());
            // The live values view is iterated directly; pauseTask only posts status 106, which
            // does not remove entries during the loop.
            Collection<DownloadTask> tasks =  taskMap.values();
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()){
                DownloadTask task = it.next();
                if(task.getRecord().file.getPath().startsWith(path))
                    pauseTask(task.getRecord().url);
            }
        }
    }

    /**
     * Rebuilds tasks from every DB row in the records' own sort order. Statuses 100, 101, 106 and
     * 107 go through startDownload again. Status 103 is kept only when the finished file exists,
     * and otherwise its row is deleted. Any other status is mapped and announced without being
     * run.
     */
    public final void restoreTasks() {
        List<com.cyrevo.android.vsp.launcher.download.model.DownloadTask> tasks = dbManager.downloadDao.findAll();
        if (!tasks.isEmpty()) {
            Collections.sort(tasks);
            for (com.cyrevo.android.vsp.launcher.download.model.DownloadTask record : tasks) {
                DownloadState recordState = record.getState();
                switch (recordState.status){
                    case 100:
                    case 101:
                    case 106:
                    case 107: {
                        startDownload(record);
                        break;
                    }
                    case 103: {
                        // Checks the final name, without the ".kod" suffix FileDownloadTask uses
                        // for partial data.
                        File file = new File(record.file, record.fileName);
                        if (file.exists()) {
                            addTask(record.url, new FileDownloadTask(record, dbManager, this));
                            onStatusChanged(recordState.copy());
                        } else {
                            removeTask(record.url);
                        }
                        break;
                    }
                    default:{
                        addTask(record.url, new FileDownloadTask(record, dbManager, this));
                        onStatusChanged(recordState.copy());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Passes every mapped task under the path prefix to autoResumeTask, which starts only tasks
     * that canResume and are not running.
     */
    public final void resumeByPath(String path){
        if (taskMap != null && !taskMap.isEmpty()) {
            LogUtil.d("autoPauseDownloadTasks" + taskMap.size());
            Collection<DownloadTask> tasks = taskMap.values();
            Iterator<DownloadTask> it = tasks.iterator();
            while (it.hasNext()){
                DownloadTask task = it.next();
                if(task.getRecord().file.getPath().startsWith(path))
                    autoResumeTask(task.getRecord().url);
            }
        }
    }

    /**
     * Returns the bytes still to fetch. It returns 0 when the task is unknown, may download on a
     * mobile network, or is already resumable. An unknown url posts 106 with error 205.
     */
    public final long pauseTask(String url){
        DownloadTask task = getTask(url);
        long leftSize = 0;
        if (task != null){
            // Waiting and active tasks take the same steps: cancel, set 106 on the task state and
            // its record, save the record, then post. Completed or failed tasks are left as they
            // are.
            if (!task.getRecord().can3gDownload && !task.canResume()) {
                DownloadState state;
                if (task.isWaiting()) {
                    // The waiting branch posts the live state object and the active branch posts a
                    // copy; onStatusChanged copies again either way.
                    task.cancel();
                    state = task.getStatus();
                    state.setStatus(106);
                    task.getRecord().getState().setStatus(state.status);
                    updateRecord(task);
                    onStatusChanged(state);
                } else if (!task.isCompleted() && !task.isFailed()) {
                    task.cancel();
                    state = task.getStatus();
                    state.setStatus(106);
                    task.getRecord().getState().setStatus(state.status);
                    updateRecord(task);
                    onStatusChanged(state.copy());
                }
                // e.g. length 1000 and finished 400 give 600. This is computed even for a
                // completed or failed task that was not paused.
                leftSize = task.getStatus().length - task.getStatus().finished;
            }
        } else {
            DownloadState state = new DownloadState();
            state.setStatus(106);
            state.url = url;
            state.error = new DownloadException(205, "downloadtask is null");
            onStatusChanged(state);
        }
        return leftSize;
    }

    /**
     * Copies the taskMap entries into a list and orders them with comparator, so the largest
     * downloads come first and ties go to the earlier createTime. Each task is then resumed in
     * that order. Working on the copy keeps the loop apart from removals that onStatusChanged may
     * make while tasks resume.
     */
    public final void resumeAll() {
        LogUtil.d("autoResumeDownloadTasks" + (taskMap == null ? 0 : taskMap.size()));
        List<Map.Entry<String, DownloadTask>> entryArray = null;
        if (taskMap != null && !taskMap.isEmpty()){
            Set<Map.Entry<String, DownloadTask>> entrys = taskMap.entrySet();
            entryArray = new ArrayList<>(entrys);
            if (entryArray.size() > 1)
                Collections.sort(entryArray, comparator);
        }
        if (entryArray != null){
            for (Map.Entry<String, DownloadTask> entry : entryArray)
                autoResumeTask(entry.getValue().getRecord().url);
        }
    }

    /**
     * Returns null when taskMap is unset or the url was never added.
     */
    public final synchronized DownloadTask getTask(String url) {
        String key = hashKey(url);
        return taskMap != null && taskMap.containsKey(key) ? taskMap.get(key) : null;
    }

    /**
     * Sorts by descending record length. A missing task or record counts as -1, so it sorts after
     * real sizes. Equal sizes fall back to ascending createTime.
     */
    public final class TaskComparator implements Comparator<Map.Entry<String, DownloadTask>> {

        @Override
        public final int compare(Map.Entry<String, DownloadTask> entry1, Map.Entry<String, DownloadTask> entry2) {
            DownloadTask task1 = entry1.getValue();
            DownloadTask task2 = entry2.getValue();
            com.cyrevo.android.vsp.launcher.download.model.DownloadTask record1 = task1 != null ? task1.getRecord() : null;
            com.cyrevo.android.vsp.launcher.download.model.DownloadTask record2 = task2 != null ? task2.getRecord() : null;
            long length1 = record1 != null ? record1.getState().length : -1;
            long length2 = record2 != null ? record2.getState().length : -1;
            // e.g. lengths 500 and 200 give 300 > 0, so entry1 sorts first; lengths 200 and 500
            // give -300 and return 1.
            long resultSize = length1 - length2;
            long createTime1;
            long createTime2;
            if (resultSize > 0) {
                return -1;
            } else if (resultSize == 0) {
                createTime1 = record1 != null ? record1.createTime : -1;
                createTime2 = record2 != null ? record2.createTime : -1;
                return Long.compare(createTime1, createTime2);
            }
            return 1;
        }
    }
}
