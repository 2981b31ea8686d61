/*
 * Keeps one process-wide registry of file download tasks, backed by DownloadDao records, and sends
 * every event that reaches it to the app on the main thread. startDownload checks a DownloadInfo
 * (URL form, refused URLs, free space, network type). If the checks pass, it registers the task
 * and hands it to one of two executors by priority. If only the network check fails, it registers
 * the task paused. Tasks are stored under the URL's hashCode string. onDownloadEvent also drops
 * any task whose event reaches status 103 or 105. The tasks map, dao, executors, comparator and
 * validUrls are public fields that nothing here assigns, so they must be set before restoreTasks
 * or startDownload runs.
 */
package com.cyrevo.android.vsp.launcher.download.engine;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyrevo.android.vsp.launcher.download.DownloadManager;
import com.cyrevo.android.vsp.launcher.download.NetWorkManager;
import com.cyrevo.android.vsp.launcher.download.database.DownloadDao;
import com.cyrevo.android.vsp.launcher.download.info.DownloadInfo;
import com.cyrevo.android.vsp.launcher.download.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.xutils.common.util.LogUtil;

/**
 * 下载任务管理器
 */
public final class DownloadTaskManager implements DownloadTask.DownloadListener {

    /**
     * 任务列表
     */
    public Map<String, DownloadTask> tasks;
    /**
     * Sort order used by resumeAllTasks when more than one task is registered.
     */
    public TaskComparator comparator;
    /**
     * A URL equal to any entry here is refused by startDownload with error 201. The list is read
     * without a null check once a URL passes the pattern test, so it must be non-null by then.
     */
    public List<String> validUrls = null;
    /**
     * Tasks whose priority is 1 run here; all others run on executor. startDownload skips
     * submission when the matching executor is null, but resumeTask does not check.
     */
    public ExecutorService priorityExecutor;
    public ExecutorService executor;
    /**
     * 下载记录
     */
    public DownloadDao dao;
    /**
     * Created lazily by onDownloadEvent on the main looper.
     */
    public Handler handler;
    public boolean started = false;
    /**
     * 实例
     */
    private static DownloadTaskManager instance = new DownloadTaskManager();

    /**
     * 单例模式
     *
     * @return 单例
     */
    public static DownloadTaskManager getInstance() {
        return instance;
    }

    /**
     * 私有化
     */
    private DownloadTaskManager() {

    }

    /**
     * 加入任务
     *
     * @param key
     * @param task
     */
    private synchronized void addTask(String key, DownloadTask task) {
        // The record is inserted first when absent, so queryByUrl below can return the database id
        // that the task then carries.
        String hashKey = hashKey(key);
        DownloadInfo info = task.getInfo();
        if (!dao.records.contains(info.url)) {
            dao.insert(info);
        }
        // If a task is already registered under this key, it keeps its entry, and the new task is
        // neither stored nor given an id.
        if (tasks != null && !tasks.containsKey(hashKey)) {
            // 下载引擎 维护下载记录表 下载任务依赖下载记录
            info = dao.queryByUrl(task.getInfo().url);
            LogUtil.d("add task id: " + info.id);
            task.getInfo().id = info.id;
            tasks.put(hashKey(key), task);
        }
    }

    /**
     * Deletes only the database record. The task stays in the tasks map, so it can still be found
     * and resumed by key.
     */
    private void removeTaskRecord(DownloadTask task) {
        if (task != null && task.getInfo() != null) {
            dao.delete(task.getInfo());
        }
    }

    /**
     * 根据key生成hashkey
     *
     * @param key download key
     * @return hashkey
     */
    private static String hashKey(String key) {
        // Keys are the decimal hashCode of the URL, so getTask, containsTask and removeTask must
        // get the same URL string used in addTask. A null key maps to the empty string.
        return null != key ? String.valueOf(key.hashCode()) : "";
    }


    /**
     * 恢复下载
     *
     * @param key
     */
    private void resumeTask(String key) {
        // Acts only on a paused task. prepare runs before the event copy is sent, and the task is
        // submitted only if it is not already running.
        DownloadTask task = getTask(key);
        if (task != null && task.isPaused()) {
            LogUtil.d("task status:" + task.getEvent().status);
            LogUtil.d("autoResumeDownloadTask:" + key);
            task.prepare();
            onDownloadEvent(task.getEvent().copy());
            LogUtil.d("autoResumeDownloadTask:isRuning" + task.isRunning());
            if (!task.isRunning()) {
                // Marked running before submission, so a second call sees isRunning and does not
                // queue the task twice.
                task.markRunning();
                if (task.getPriority() == 1) {
                    priorityExecutor.execute(task);
                } else {
                    executor.execute(task);
                }
            }
        }
    }


    /**
     * 获取任务
     *
     * @param key
     * @return
     */
    private synchronized DownloadTask getTask(String key) {
        String hashKey = hashKey(key);
        return (tasks != null && tasks.containsKey(hashKey)) ? tasks.get(hashKey)
                : null;
    }

    /**
     * 任务是否存在
     *
     * @param key
     * @return
     */
    private synchronized boolean containsTask(String key) {
        String hashKey = hashKey(key);
        return (tasks != null) ? tasks.containsKey(hashKey) : false;
    }

    /**
     * 移出任务
     *
     * @param key
     */
    private synchronized void removeTask(String key) {
        // Clears both the map entry and the database record, looked up by the raw URL, even if
        // only one of them exists.
        String hashKey = hashKey(key);
        if (tasks != null && tasks.containsKey(hashKey)) {
            tasks.remove(hashKey);
        }
        if (dao != null) {
            dao.deleteByUrl(key);
        }
    }

    @Override
    public final void onDownloadEvent(DownloadEvent event) {
        if (null == event) return;

        LogUtil.d(event.toString());
        final int pCode = event.status;
        // 通知应用层
        if (null == handler) {
            // Posting through a main-looper Handler lets this method be called from executor
            // threads while listeners still run on the main thread.
            handler = new Handler(Looper.getMainLooper());
        }
        // A copy is posted, so later changes the task makes to its event do not alter what
        // listeners receive.
        handler.post(new DownloadManager.EventNotifier(event.copy()));
        // Status 105 or 103 ends tracking. The task and its record are removed after the
        // notification is queued.
        if (pCode == 105
                || pCode == 103) {
            removeTask(event.key);
        }
    }


    /**
     * 重启任务
     */
    public final void restoreTasks() {
        // All stored records are sorted by DownloadInfo's natural order before any is restored.
        List<DownloadInfo> restoreDownloadInfoList = dao.records.queryAll();
        if (!restoreDownloadInfoList.isEmpty()) {
            Collections.sort(restoreDownloadInfoList);
            for (DownloadInfo info : restoreDownloadInfoList) {
                DownloadEvent downloadEvent = info.getDownloadEvent();
                int downloadEventStatus = downloadEvent.status;
                // These four statuses go through the full startDownload checks again, so a
                // restored record can come back paused or with an error if space or network checks
                // fail.
                if (downloadEventStatus == 101
                        || downloadEventStatus == 100
                        || downloadEventStatus == 106
                        || downloadEventStatus == 107) { // 恢复下载
                    startDownload(info); //重新启动事件
                } else if (downloadEventStatus == 103) {
                    // A status-103 record is kept only if saveDir/fileName still exists. Its event
                    // is replayed without downloading again; otherwise the task and record are
                    // dropped.
                    if (new File(info.saveDir, info.fileName).exists()) {
                        // 加入引擎任务列表
                        addTask(info.url, new FileDownloadTask(info, dao, this));
                        // 不重新下载
                        onDownloadEvent(downloadEvent.copy());
                    } else {
                        // 删除下载记录
                        removeTask(info.url);
                    }
                } else {
                    // 加入任务列表
                    addTask(info.url, new FileDownloadTask(info, dao, this));
                    // 发送下载事件
                    onDownloadEvent(downloadEvent.copy());
                }
            }
        }
    }

    /**
     * 开始下载
     *
     * @param info 下载任务信息
     */
    public final void startDownload(DownloadInfo info) {
        // 唯一标识
        String key = "";
        // 下载事件
        DownloadEvent event = new DownloadEvent();
        // 设置状态
        event.setStatus(108);
        // 如果DownloadInfo为空
        if (info == null) {
            // With a null info no event is ever sent, so the call ends without any notification.
            event.key = key;
        } else {
            // 绑定key
            String url = info.url;
            key = url;
            DownloadException downloadException = null;
            // Empty url or fileName gives error 200. event.key is set only in the other branch, so
            // this error event carries the empty key.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(info.fileName)) {
                // 错误原因：url或文件名为空
                downloadException = new DownloadException(
                        200,
                        "url or filename is empty");
            } else {
                // 绑定key
                event.key = key;
                // 校验URL
                String patternStr = "[a-zA-z]+://[^\\s]*";
                Pattern pattern = Pattern.compile(patternStr);
                boolean hasURL = pattern.matcher(url).find();
                if (hasURL) {
                    boolean urlListContain = false;
                    // Matching is exact string equality; a listed URL gets error 201.
                    Iterator iterator = validUrls.iterator();
                    String tempUrl;
                    while (iterator.hasNext()) {
                        tempUrl = (String) iterator.next();
                        if (tempUrl.equals(url)) {
                            urlListContain = true;
                            break;
                        }
                    }
                    // 列表中的URL不允许下载
                    if (urlListContain) {
                        // 错误原因：不合法URL
                        downloadException = new DownloadException(
                                201,
                                "url is not legal");
                    }
                } else {
                    // 错误原因：不合法URL
                    downloadException = new DownloadException(
                            201,
                            "url is not legal");
                }

                // 如果已经存在任务进行中则返回
                if (downloadException == null && containsTask(url)) {
                    // A URL already registered returns silently, with no event.
                    return;
                }
                // 文件路径
                File saveFile;
                String path;
                if (downloadException == null) {
                    // 校验空间是否够
                    long totalSize = 0L;
                    DownloadEvent downloadEventTemp = info.getDownloadEvent();
                    if (null != downloadEventTemp) {
                        // 下载文件总大小字节
                        totalSize = downloadEventTemp.totalSize;
                    }
                    // 保存文件路径
                    saveFile = info.saveDir;
                    try {
                        if (saveFile != null) {
                            // get path
                            path = saveFile.getPath();
                            if (!StorageUtils.isWritable(path)) {
                                LogUtil.w("downloadEngine checkSpace can't write");
                                // 错误原因：无法写文件
                                throw new DownloadException(
                                        209,
                                        "storage can not write");
                            } else if ((totalSize * 1.2) >= StorageUtils.getAvailableSpace(path)) {
                                // 错误原因：空间不足
                                throw new DownloadException(
                                        208,
                                        "storage space not enough");
                            }
                        } else {
                            // A null saveDir is reported as error 200.
                            throw new DownloadException(
                                    200,
                                    "save file path is null");
                        }
                    } catch (DownloadException e) {
                        // Each storage failure is collected here, so it is reported through the
                        // shared error notification below.
                        downloadException = e;
                    }
                }
                // check完毕
                if (downloadException == null) {
                    // 创建下载任务
                    DownloadTask task = new FileDownloadTask(info, dao, this);
                    // 下载事件指定
                    event = new DownloadEvent();
                    // 指定为检查网络状态
                    event.setStatus(112);
                    // 指定KEY
                    event.key = key;
                    // 发送事件
                    onDownloadEvent(event);

                    // 判断网络状况
                    int connType = NetWorkManager.getInstance().connType;
                    // Status 112 has already been sent for this key. Values 0 and 7 give error
                    // 210, values 3, 4 and 5 give error 211 unless forceDownload is set, and any
                    // other value is accepted.
                    switch (connType) {
                        case 0:
                        case 7:
                            // 网络不可用
                            downloadException = new DownloadException(
                                    210,
                                    "network disconnect");
                            break;
                        case 3:
                        case 4:
                        case 5:
                            // 如果不允许移动网络下载则报错
                            boolean canDownloadByGprs =
                                    null != info && info.forceDownload;
                            if (!canDownloadByGprs) {
                                downloadException = new DownloadException(
                                        211,
                                        "network is mobile network,can not download");
                            }
                            break;
                        default:
                            // 不处理
                            break;
                    }
                    // On success the task is prepared and registered, which assigns its database
                    // id. The info's event copy is sent, and the task is marked running before
                    // submission. The return skips the error notification below.
                    if (downloadException == null) {
                        // 开始执行任务
                        task.prepare();
                        //  统一管理所有的下载任务，任务引擎
                        addTask(url, task);
                        // 任务状态信息
                        event = info.getDownloadEvent();
                        // 发送通知
                        onDownloadEvent(event.copy());
                        // 添加到线程池
                        task.markRunning();
                        if (task.getPriority() == 1) {
                            if (priorityExecutor != null) {
                                priorityExecutor.execute(task);
                            }
                        } else {
                            if (executor != null) {
                                executor.execute(task);
                            }
                        }
                        return;
                    } else {
                        // task设置等待
                        task.pause();
                        event = info.getDownloadEvent();
                        event.setStatus(106);
                        // add任务
                        addTask(url, task);
                        // 发送下载通知
                        onDownloadEvent(event.copy());
                    }

                }
            }
            // Reached by every check failure. The event is the status-108 one built above unless
            // the network branch replaced it.
            event.error = downloadException;
            // 发送错误通知
            onDownloadEvent(event);
        }
    }


    /**
     * 暂停指定路径下的任务
     *
     * @param path
     */
    public final void pauseTasksByPath(String path) {
        if (tasks != null && !tasks.isEmpty()) {
            LogUtil.d("autoPauseDownloadTasks" + tasks.size());
            for (DownloadTask task : tasks.values()) {
                // Plain string prefix test, so path "/sdcard/a" also matches tasks saved under
                // "/sdcard/ab".
                if (task.getInfo().saveDir.getPath().startsWith(path)) {
                    pauseDownload(task.getInfo().url);
                }
            }
        }
    }

    /**
     * 恢复指定路径下的任务
     *
     * @param path
     */
    public final void resumeTasksByPath(String path) {
        if (tasks != null && !tasks.isEmpty()) {
            LogUtil.d("autoPauseDownloadTasks" + tasks.size());
            for (DownloadTask task : tasks.values()) {
                if (task.getInfo().saveDir.getPath().startsWith(path)) {
                    // resumeTask ignores any task that is not paused.
                    resumeTask(task.getInfo().url);
                }
            }
        }
    }

    /**
     * 暂停下载
     *
     * @param key 唯一标识 url
     * @return 剩余大小
     */
    public final long pauseDownload(String key) {
        // Tasks with forceDownload set, and tasks already paused, are left alone and return 0.
        long remaining = 0;
        DownloadTask task = getTask(key);
        if (task != null) {
            if (!(task.getInfo().forceDownload) && !task.isPaused()) {
                // Waiting tasks, and unfinished tasks that have not failed, are paused to status
                // 106. The status is mirrored into the info's event and the database record is
                // deleted, but the task stays in the map.
                if (task.isWaiting()) {
                    task.pause();
                    DownloadEvent event = task.getEvent();
                    event.setStatus(106);
                    task.getInfo().getDownloadEvent().setStatus(event.status);
                    removeTaskRecord(task);
                    // 发送通知
                    onDownloadEvent(event);
                } else if (!task.isFinished()) {
                    if (!task.isFailed()) {
                        task.pause();
                        DownloadEvent event = task.getEvent();
                        event.setStatus(106);
                        task.getInfo().getDownloadEvent().setStatus(event.status);
                        removeTaskRecord(task);
                        // 发送通知
                        onDownloadEvent(event.copy());
                    }
                }
                // The remaining count is computed even for finished or failed tasks that were not
                // paused. For example, totalSize 1000 and downloadedSize 400 return 600.
                remaining = task.getEvent().downloadedSize;
                remaining = task.getEvent().totalSize - remaining;
            }
        } else {
            // An unknown key gets a status-106 event with error 205, and the method returns 0.
            DownloadEvent event = new DownloadEvent();
            event.setStatus(106);
            event.key = key;
            event.error = new DownloadException(
                    205,
                    "downloadtask is null");
            // 发送通知
            onDownloadEvent(event);
        }
        return remaining;
    }

    /**
     * 恢复全部下载任务
     */
    public final void resumeAllTasks() {
        LogUtil.d("autoResumeDownloadTasks"
                + (tasks == null ? 0 : tasks.size()));
        List<Entry<String, DownloadTask>> sortedTaskList = null;
        if (tasks != null && !tasks.isEmpty()) {
            Set<Entry<String, DownloadTask>> taskSet = tasks.entrySet();
            // Entries are copied into a list so sorting leaves the map untouched; each resume then
            // runs in sorted order.
            sortedTaskList = new ArrayList<Entry<String, DownloadTask>>(taskSet);
            if (sortedTaskList.size() > 1) {
                Collections.sort(sortedTaskList, comparator);
            }
        }
        if (sortedTaskList != null) {
            for (Entry<String, DownloadTask> entry : sortedTaskList) {
                resumeTask(entry.getValue().getInfo().url);
            }
        }
    }

    /**
     * Puts the newer updateTime first and breaks ties by ascending fileId. A missing task or info
     * counts as -1 for both values.
     */
    public final class TaskComparator implements
            Comparator<Entry<String, DownloadTask>> {

        @Override
        public int compare(Entry<String, DownloadTask> entry1,
                           Entry<String, DownloadTask> entry2) {
            DownloadTask downloadTask1 = entry1.getValue();
            DownloadTask downloadTask2 = entry2.getValue();

            long time1 = -1;
            long time2 = -1;
            if (downloadTask1 != null && downloadTask1.getInfo() != null) {
                time1 = downloadTask1.getInfo().updateTime;
            }
            if (downloadTask2 != null && downloadTask2.getInfo() != null) {
                time2 = downloadTask2.getInfo().updateTime;
            }
            // 文件id
            long id1 = -1;
            long id2 = -1;
            if (downloadTask1 != null && downloadTask1.getInfo() != null) {
                id1 = downloadTask1.getInfo().fileId;
            }
            if (downloadTask2 != null && downloadTask2.getInfo() != null) {
                id2 = downloadTask2.getInfo().fileId;
            }
            long result = time1 - time2;
            // For example, time1 200 and time2 100 give result 100, so the method returns -1 and
            // entry1 sorts first. Equal times fall back to id1 - id2.
            return result > 0 ? -1 : ((result == 0) ? (int) (id1 - id2) : 1);
        }
    }
}
