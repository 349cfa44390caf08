/*
 * Keeps a registry of file transfer tasks and runs them on two fixed-size thread pools: one for
 * download-type tasks (types 1 and 3) and one for upload-type tasks (types 0 and 2). addTask
 * registers a task, rejecting one whose paths clash with an unfinished task. The start methods
 * then look a task up by id and hand it to the pool that matches its type. A list and an id map
 * hold the same tasks and are changed together under one lock object. init must run before any
 * other call, since it creates the lock and the pools; destroy clears the registry, shuts both
 * pools down and drops the lock, after which every guarded method does nothing.
 */
package com.baidu.pcs;

import com.baidu.pcs.file.BaiduPCSFileTaskProcessorInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BaiduPCSThreadPoolFileTaskProcessor implements BaiduPCSFileTaskProcessorInterface{

    
    private static final String TAG = "ThreadPoolFileTaskProcessor";

    /**
     * Core and maximum size of the upload pool; it must be at least 1 when init runs, since
     * ThreadPoolExecutor throws IllegalArgumentException for a maximum size of zero or less.
     */
    private int mUploadThreadCount = 1;
    private int mDownloadThreadCount = 1;

    /**
     * Static, so one factory and one thread counter are shared by every processor instance and
     * both pools; threads are numbered from 1 in creation order.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            BaiduPCSLog.i(TAG, "----------AsyncTask -----------------");
            
            return new Thread(r, "AsyncTask -----------------"
                    + mCount.getAndIncrement());
        }
    };

    private ThreadPoolExecutor mDownloadExecutor = null;

    private ThreadPoolExecutor mUploadExecutor = null;

    /**
     * Tasks in registration order, used for every scan; kept in step with mIdToFileTaskMap.
     */
    private final List<BaiduPCSFileTransferTask> mTaskList;

    /**
     * Tasks by id; a second task whose id is already present is logged and not stored.
     */
    private final Map<Long, BaiduPCSFileTransferTask> mIdToFileTaskMap;

    /**
     * Replaced by a fresh unbounded queue in init; because the queue never fills, the pool never
     * grows past its core size and extra jobs wait here.
     */
    private BlockingQueue<Runnable> sDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();

    private BlockingQueue<Runnable> sUploadWorkQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * Null until init and again after destroy; every method that touches the registry checks it
     * first, so outside that span those methods return null or false, or do nothing. It is also
     * the monitor for compound steps on the list and map.
     */
    private Object mTaskListLock;

    public BaiduPCSThreadPoolFileTaskProcessor(int uploadThreadCount, int downloadThreadCount) {
        mUploadThreadCount = uploadThreadCount;
        mDownloadThreadCount = downloadThreadCount;
        mTaskList = Collections.synchronizedList(new ArrayList<BaiduPCSFileTransferTask>());
        mIdToFileTaskMap = new ConcurrentHashMap<Long, BaiduPCSFileTransferTask>();
        
    }
    
    /**
     * DOWNLOAD matches types 1 and 3, UPLOAD matches 0 and 2, and ALL matches every task whatever
     * its type.
     */
    private boolean matchPauseTaskType(BaiduPCSActionInfo.PauseTaskType pauseTaskType,
            BaiduPCSFileTransferTask task) {
        boolean matched = false;
        
        int taskType = task.getmType();
        if ((pauseTaskType == BaiduPCSActionInfo.PauseTaskType.DOWNLOAD
                && (1 == taskType || 3 == taskType))
                || (pauseTaskType == BaiduPCSActionInfo.PauseTaskType.UPLOAD
                && (0 == taskType || 2 == taskType))
                || pauseTaskType == BaiduPCSActionInfo.PauseTaskType.ALL) {
            matched = true;
        }
        
        return matched;
    }
    
    /**
     * Same mapping as matchPauseTaskType, but for the TaskType enum used by the start-all and
     * remove-all calls.
     */
    private boolean matchTaskType(
            BaiduPCSActionInfo.TaskType taskType1, BaiduPCSFileTransferTask task) {
        boolean matched = false;
        
        int taskType2 = task.getmType();
        if ((taskType1 == BaiduPCSActionInfo.TaskType.DOWNLOAD
                && (1 == taskType2 || 3 == taskType2))
                || (taskType1 == BaiduPCSActionInfo.TaskType.UPLOAD
                && (0 == taskType2 || 2 == taskType2))
                || taskType1 == BaiduPCSActionInfo.TaskType.ALL) {
            matched = true;
        }
        
        return matched;
    }

    @Override
    public long addTask(BaiduPCSFileTransferTask task) {
        // -1 is returned for a null task and for a rejected duplicate; otherwise the task's own id
        // comes back.
        long taskid = -1;

        if (null == task) {
            return taskid;
        }

        taskid = task.getmTaskId();

        // A clash with an unfinished task is reported to the task itself, with one status code for
        // types 1 and 3 and another for the rest, and the task is not registered.
        if (isTaskExistInProcessor(task)) {
            int type = task.getmType();
            if (1 == type || 3 == type) {
                task.notifyStatus(39004,
                        "file with same name already exist");
            } else {
                task.notifyStatus(39005,
                        "file with same name already exist");
            }
            return -1;
        }

        // If init has not run, the id is still returned although the task is stored nowhere.
        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                if (!mTaskList.contains(task)) {
                    mTaskList.add(task);
                } else {
                    BaiduPCSLog.e(TAG, "task has exist in mTaskList, taskid=" + taskid);
                }
                // List and map are checked separately, so a task equal to one already in the list
                // but carrying a new id still gets a map entry, and vice versa.
                if (!mIdToFileTaskMap.containsKey(taskid)) {
                    mIdToFileTaskMap.put(taskid, task);
                } else {
                    BaiduPCSLog.e(TAG, "task has exist in mIdToFileTaskMap, taskid=" + taskid);
                }
            }
        }

        return taskid;
    }

    @Override
    public void destroy() {
        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                // Tasks leave the registry first; shutdownNow then interrupts running workers and
                // discards queued jobs.
                mTaskList.clear();
                mIdToFileTaskMap.clear();
            }
        }

        if (null != mDownloadExecutor) {
            mDownloadExecutor.shutdownNow();
            mDownloadExecutor = null;
        }

        if (null != mUploadExecutor) {
            mUploadExecutor.shutdownNow();
            mUploadExecutor = null;
        }

        // Cleared last; init can be called again to rebuild the lock, queues and pools.
        mTaskListLock = null;
    }

    @Override
    public void firstStartTask(long taskid) {

        BaiduPCSLog.i(TAG, "firststartTask--------start----");
        BaiduPCSFileTransferTask task = null;

        // Looked up through getTask, so an unknown id, or a call before init, only logs.
        task = this.getTask(taskid);
        if (null != task) {
            // firstStart runs before the task is queued, so its state is set before a worker can
            // pick it up; types outside 0 to 3 get firstStart but are queued on neither pool.
            task.firstStart();
    
            int type = task.getmType();
            if (1 == type || 3 == type) {
                mDownloadExecutor.execute(task);
            } else if (0 == type || 2 == type) {
                mUploadExecutor.execute(task);
            }
        } else {
            BaiduPCSLog.i(TAG, "task null");
        }

        BaiduPCSLog.i(TAG, "firststartTask--------end----");
    }


    @Override
    public List<BaiduPCSFileTransferTask> getFileTaskList() {
        List<BaiduPCSFileTransferTask> taskList = null;

        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                // The copy is taken under the lock and wrapped read-only, so callers can iterate
                // without the lock and cannot change the registry through it; before init this
                // returns null.
                taskList = Collections.unmodifiableList(new ArrayList<BaiduPCSFileTransferTask>(mTaskList));
            }
        }

        return taskList;
    }

    @Override
    public BaiduPCSFileTransferTask getTask(long taskid) {
        BaiduPCSFileTransferTask task = null;

        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                task = mIdToFileTaskMap.get(taskid);
            }
        }
        return task;
    }

    @Override
    public void init() {

        // The lock is created first so registry methods work at once; the pools use the thread
        // counts set by the constructor.
        mTaskListLock = new Object();

        sDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();
        sUploadWorkQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum sizes are equal and the queue is unbounded, so each pool keeps exactly
        // its configured thread count.
        mDownloadExecutor = new ThreadPoolExecutor(mDownloadThreadCount, mDownloadThreadCount, 0L,
                TimeUnit.MILLISECONDS, sDownloadWorkQueue, sThreadFactory);

        mUploadExecutor = new ThreadPoolExecutor(mUploadThreadCount, mUploadThreadCount, 0L,
                TimeUnit.MILLISECONDS, sUploadWorkQueue, sThreadFactory);
        Runnable emptyRunnable = new Runnable() {
            @Override
            public void run() {
                BaiduPCSLog.i(TAG, "----empty runnable------");
            }
        };

        // warm up the pools with empty jobs
        int maxThread = mDownloadThreadCount * 2;
        // A pool only creates a core thread when a job arrives while it is below core size, so
        // submitting twice the thread count starts every core thread now; with 2 download threads,
        // 4 empty jobs are sent, the first 2 start threads and the other 2 wait in the queue.
        for (int i = 0; i < maxThread; i++) {
            mDownloadExecutor.execute(emptyRunnable);
        }
        maxThread = mUploadThreadCount * 2;
        for (int i = 0; i < maxThread; i++) {
            mUploadExecutor.execute(emptyRunnable);
        }
    }

    @Override
    public boolean isTaskExistInProcessor(BaiduPCSFileTransferTask task) {

        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                if (null != mTaskList) {

                    String localPath;
                    String remotePath;
                    int type = task.getmType();
                    localPath = task.getmLocalPath();
                    remotePath = task.getmRemotePath();
                    // Every registered task is compared whatever its own type; for example, a new
                    // type 0 task clashes with a task of any type that has the same remote path.
                    for (BaiduPCSFileTransferTask mTask : mTaskList) {
                        // state 110: task already done
                        if (null == mTask || mTask.getCurrentState() == 110 ){
                            continue;
                        }

                        switch (type) {
                        case 1:
                            // Type 1 clashes on an equal local path alone.
                            if (mTask.getmLocalPath().equals(localPath)) {
                                BaiduPCSLog.i(TAG, localPath + " has already exist");
                                return true;
                            }
                            break;
                        case 3:
                            try {
                                // Type 3 clashes when the local paths are equal and the last
                                // segments after '/' of both remote paths match; "/apps/a/f.txt"
                                // and "/apps/b/f.txt" both give "f.txt" and clash. A path with no
                                // '/' is compared whole, since lastIndexOf returns -1 and
                                // substring starts at 0.
                                if (mTask.getmLocalPath().equals(localPath)) {
                                    String remoteName = mTask.getmRemotePath();
                                    remoteName = remoteName.substring(remoteName.lastIndexOf('/') + 1);
                                    String newRemoteName = remotePath.substring(remotePath.lastIndexOf('/') + 1);
                                    if (remoteName.equals(newRemoteName)) {
                                        BaiduPCSLog.i(TAG, localPath + newRemoteName + " has already exist");
                                        return true;
                                    }
                                }
                            } catch (NullPointerException e) {
                                // A null path on either side throws in the block above, and that
                                // entry is skipped as no clash.
                                continue;
                            }
                            break;

                        case 0:
                            // Type 0 clashes on an equal remote path alone.
                            if (mTask.getmRemotePath().equals(remotePath)) {
                                BaiduPCSLog.i(TAG, remotePath + " has already exist");
                                return true;
                            }
                            break;
                        case 2:
                            try {
                                // Type 2 mirrors type 3: an equal remote path plus an equal last
                                // segment of the local paths.
                                if (mTask.getmRemotePath().equals(remotePath)) {
                                    String localName = mTask.getmLocalPath();
                                    localName = localName.substring(localName.lastIndexOf('/') + 1);
                                    String newLocalName = localPath.substring(localPath.lastIndexOf('/') + 1);
                                    if (localName.equals(newLocalName)) {
                                        BaiduPCSLog.i(TAG, remotePath + newLocalName + " has already exist");
                                        return true;
                                    }
                                }
                            } catch (NullPointerException e) {
                                continue;
                            }
                            break;

                        default:
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void pauseAllTasks(BaiduPCSActionInfo.PauseTaskType pauseTaskType) {

        BaiduPCSLog.i(TAG, "pauseAllTasks--------begin----" + "pauseTaskType=" + pauseTaskType.toString());

        // Tasks are copied under the lock and paused after it is released, so the task calls run
        // without holding the registry lock.
        List<BaiduPCSFileTransferTask> taskList = new ArrayList<BaiduPCSFileTransferTask>();
        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                for (BaiduPCSFileTransferTask task : mTaskList) {
                    taskList.add(task);
                }
            }
        }

        for (BaiduPCSFileTransferTask task : taskList) {
            if (null == task) {
                BaiduPCSLog.i(TAG, "task null");
                continue;
            }

            if (matchPauseTaskType(pauseTaskType, task)) {
                int currentState = task.getCurrentState();
                // Only tasks in state 100 or 104 are paused, without a database update; tasks in
                // other states are left alone.
                if (currentState == 100
                        || currentState == 104) {
                    // This goes back through getTask by id, so a task removed since the copy was
                    // taken is only logged.
                    pauseTaskWithoutUpdateDB(task.getmTaskId());
                }
            }
        }
        taskList.clear();

        BaiduPCSLog.i(TAG, "pauseAllTasks----end--------");
    }

    @Override
    public void pauseTask(long taskid) {

        BaiduPCSLog.i(TAG, "pauseTask--------begin----");

        BaiduPCSFileTransferTask task = this.getTask(taskid);
        if (null != task) {
            int iCurState = task.getCurrentState();
            // State 110 is skipped; any other state, including one already paused, is passed to
            // task.pause().
            if (110 == iCurState) {
                BaiduPCSLog.i(TAG, "task is Done or Failed, cancel pause action ");
            } else {
                task.pause();
            }
        } else {
            BaiduPCSLog.i(TAG, "task null");
        }
        BaiduPCSLog.i(TAG, "pauseTask----end--------");
    }
    
    @Override
    public void pauseTaskWithoutUpdateDB(long taskid) {

        BaiduPCSLog.i(TAG, "pauseTask--------begin----");

        BaiduPCSFileTransferTask task = this.getTask(taskid);
        if (null != task) {
            // No state check here, unlike pauseTask.
            task.pauseWithoutUpdateDB();
        } else {
            BaiduPCSLog.i(TAG, "task null");
        }
        BaiduPCSLog.i(TAG, "pauseTask----end--------");
    }

    @Override
    public void removeAllTask(BaiduPCSActionInfo.TaskType taskType) {

        List<BaiduPCSFileTransferTask> taskList = new ArrayList<BaiduPCSFileTransferTask>();
        
        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                for (BaiduPCSFileTransferTask task : mTaskList) {
                    taskList.add(task);
                }

                // The loop runs over the copy because removing from mTaskList while iterating
                // mTaskList itself would throw ConcurrentModificationException. Unlike the pause
                // and resume methods, the whole pass stays under the lock, including
                // removeWithoutUpdateDB on each task.
                for (BaiduPCSFileTransferTask task : taskList) {
                    if (null == task) {
                        BaiduPCSLog.i(TAG, "task null");
                        continue;
                    }

                    if (matchTaskType(taskType, task)) {
                        task.removeWithoutUpdateDB();
                        mTaskList.remove(task);
                        mIdToFileTaskMap.remove(task.getmTaskId());
                    }
                }
            }
        }
        taskList.clear();

        BaiduPCSLog.i(TAG, "pauseAllTasks----end--------");
    }

    @Override
    public void removeTask(long taskid) {

        BaiduPCSLog.i(TAG, "removeTask--------start----");

        // The task's own remove runs before it leaves the registry; an unknown id only logs.
        BaiduPCSFileTransferTask task = this.getTask(taskid);
        if (null != task) {
            task.remove();
        }else{
            BaiduPCSLog.i(TAG, "task null");
        }

        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                if (null != task) {
                    mTaskList.remove(task);
                    mIdToFileTaskMap.remove(taskid);
                }
            }
        }

        BaiduPCSLog.i(TAG, "removeTask--------end----");
    }

    @Override
    public void resumeAllTask(BaiduPCSActionInfo.PauseTaskType pauseTaskType) {

        List<BaiduPCSFileTransferTask> taskList = new ArrayList<BaiduPCSFileTransferTask>();
        
        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                for (BaiduPCSFileTransferTask task : mTaskList) {
                    taskList.add(task);
                }
            }
        }

        for (BaiduPCSFileTransferTask task : taskList) {
            if (null == task) {
                BaiduPCSLog.i(TAG, "task null");
                continue;
            }

            if (matchPauseTaskType(pauseTaskType, task)) {
                int currentState = task.getCurrentState();
                // Only tasks in state 105 are restarted, through startTaskWithoutUpdateDB, which
                // queues them on their pool again.
                if (currentState == 105) {
                    startTaskWithoutUpdateDB(task.getmTaskId());
                }
            }
        }
        taskList.clear();

        BaiduPCSLog.i(TAG, "pauseAllTasks----end--------");
    }

    @Override
    public void start() {

        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                // startTask re-enters the same monitor through getTask, which Java allows, so the
                // whole pass holds the lock; only tasks whose taskNeedRun returns true are queued.
                for (BaiduPCSFileTransferTask task : mTaskList) {
                    if (task.taskNeedRun()) {
                        this.startTask(task.getmTaskId());
                    }
                }
            }
        }	
    }

    @Override
    public void startAllTask(BaiduPCSActionInfo.TaskType taskType) {
        List<BaiduPCSFileTransferTask> taskList = new ArrayList<BaiduPCSFileTransferTask>();
        
        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                for (BaiduPCSFileTransferTask task : mTaskList) {
                    taskList.add(task);
                }
            }
        }

        for (BaiduPCSFileTransferTask task : taskList) {
            if (null == task) {
                BaiduPCSLog.i(TAG, "task null");
                continue;
            }

            if (matchTaskType(taskType, task)) {
                int currentState = task.getCurrentState();
                // Unlike resumeAllTask, this starts tasks in state 106 as well as 105.
                if (currentState == 105
                        || currentState == 106) {
                    startTaskWithoutUpdateDB(task.getmTaskId());
                }
            }
        }
        taskList.clear();

        BaiduPCSLog.i(TAG, "startAllTasks----end--------");
    }

    @Override
    public void startTask(long taskid) {

        BaiduPCSLog.i(TAG, "startTask--------start----");
        BaiduPCSFileTransferTask task = this.getTask(taskid);
        if (null != task) {
            // start runs before the task is queued on the pool chosen by its type, the same order
            // as in firstStartTask.
            task.start();

            int type = task.getmType();
            if (1 == type || 3 == type) {
                mDownloadExecutor.execute(task);
            } else if (0 == type || 2 == type) {
                mUploadExecutor.execute(task);
            }
        } else {
            BaiduPCSLog.i(TAG, "task null");
        }

        BaiduPCSLog.i(TAG, "startTask--------end----");
    }

    @Override
    public void startTaskWithoutUpdateDB(long taskid) {

        BaiduPCSLog.i(TAG, "startTaskWithoutUpdateDB--------start----");
        BaiduPCSFileTransferTask task = this.getTask(taskid);
        if (null != task) {
            // Same routing as startTask, with startWithoutUpdateDB in place of start.
            task.startWithoutUpdateDB();

            int type = task.getmType();
            if (1 == type || 3 == type) {
                mDownloadExecutor.execute(task);
            } else if (0 == type || 2 == type) {
                mUploadExecutor.execute(task);
            }
        } else {
            BaiduPCSLog.i(TAG, "task null");
        }

        BaiduPCSLog.i(TAG, "startTaskWithoutUpdateDB--------end----");
    }

    @Override
    public void stop() {

        if (null != mTaskListLock) {
            synchronized (mTaskListLock) {
                // Running tasks are paused with pause, not pauseWithoutUpdateDB, and stay
                // registered, so start can queue them again when taskNeedRun allows.
                for (BaiduPCSFileTransferTask task : mTaskList) {
                    if (task.taskRunning()) {
                        task.pause();
                    }
                }
            }
        }	
    }

}
