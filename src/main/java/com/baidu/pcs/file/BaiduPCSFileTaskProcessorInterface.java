/*
 * Declares the contract for a processor of file transfer tasks: lifecycle calls init, destroy,
 * start and stop, plus adding, removing, starting, pausing and looking up single tasks by the long
 * id that addTask returns, and bulk pause, resume, remove and start keyed by a pause type or task
 * type.
 */
package com.baidu.pcs.file;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSFileTransferTask;

import java.util.List;

public interface BaiduPCSFileTaskProcessorInterface {

	public void init();

	public void destroy();

	public void start();

	public void stop();

	public long addTask(BaiduPCSFileTransferTask task);

	public void removeTask(long taskId);

	public void startTask(long taskId);

	public void startTaskWithoutUpdateDB(long taskId);

	public void pauseTask(long taskId);

	public void pauseTaskWithoutUpdateDB(long taskId);

	public void pauseAllTasks(BaiduPCSActionInfo.PauseTaskType pauseType);

	public void resumeAllTask(BaiduPCSActionInfo.PauseTaskType pauseType);

	public boolean isTaskExistInProcessor(BaiduPCSFileTransferTask task);

	public void firstStartTask(long taskId);

	public List<BaiduPCSFileTransferTask> getFileTaskList();

	public BaiduPCSFileTransferTask getTask(long taskId);

	public void removeAllTask(BaiduPCSActionInfo.TaskType type);

	public void startAllTask(BaiduPCSActionInfo.TaskType type);

}
