/*
 * Stores file-transfer tasks and their sub-file entries as rows of the "taskinfo" and
 * "subfiletaskinfo" tables through BaiduPCSTaskDBHandler, and reads task rows back into task
 * objects. Creating a task inserts a row and writes the generated id and creation time back onto
 * the task object. The update methods all match rows by "_id", so they can only target a task that
 * has been created first. Sub-file rows carry their parent's id in task_id, so the parent must be
 * inserted before them. Every IOException from the handler is printed and swallowed, and callers
 * see -1 or unchanged fields instead.
 */
package com.baidu.pcs.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.baidu.pcs.BaiduPCSCommon;
import com.baidu.pcs.BaiduPCSFileHelper;
import com.baidu.pcs.BaiduPCSFileTransferTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaiduPCSTaskDBManager {
	private static final String TAG = "TaskDBManager";
	
	/**
	 * Cursor positions read by loadTaskByCursor, which assume the query lists _id, type, state,
	 * local_url, remote_url, date, size, offset_size, extra_info_num and data1 to data4 in that
	 * order; note that date comes before size here, so a projection in another order would load
	 * the wrong fields.
	 */
	private static final int TASKID_COLUMN_INDEX = 0;
	
	private static final int TYPE_COLUMN_INDEX = 1;
	
	private static final int STATE_COLUMN_INDEX = 2;
	
	private static final int LOCAL_URL_COLUMN_INDEX = 3;
	
	private static final int REMOTE_URL_COLUMN_INDEX = 4;
	
	private static final int DATE_COLUMN_INDEX = 5;
	
	private static final int SIZE_COLUMN_INDEX = 6;
	
	private static final int OFFSET_COLUMN_INDEX = 7;
	
	private static final int EXTRA_INFO_NUM_COLUMN_INDEX = 8;
	
	private static final int DATA1_COLUMN_INDEX = 9;
	
	private static final int DATA2_COLUMN_INDEX = 10;
	
	private static final int DATA3_COLUMN_INDEX = 11;
	
	private static final int DATA4_COLUMN_INDEX = 12;


	private static int num = -1;
	
	/**
	 * Builds one row per non-null task and inserts the whole batch in one handler call, then
	 * stamps each task with its new id and the shared date.
	 */
	public static void createTaskList(final Context c,
			final List<BaiduPCSFileTransferTask> taskList) {
		if (taskList != null && taskList.size() > 0) {
			List<ContentValues> valueList = new ArrayList<ContentValues>();
			Iterator<BaiduPCSFileTransferTask> iter = taskList.iterator();
			// Read once, so every task in the batch gets the same date value.
			long date = System.currentTimeMillis();
			while (iter.hasNext()) {
				BaiduPCSFileTransferTask task = iter.next();
				if (task != null) {
					ContentValues value = new ContentValues();
					value.put("account_id", BaiduPCSCommon.getInstance()
							.getAccountID());
					value.put("type", task.getmType());
					// New rows start in state 100 with size and offset 0; they are filled in later
					// by the update methods.
					value.put("state", 100);
					value.put("local_url", task.getmLocalPath());
					value.put("remote_url", task.getmRemotePath());
					value.put("size", 0);
					value.put("date", date);
					value.put("offset_size", 0);
					value.put("extra_info_num", task.getExtraInfoNum());
					value.put("data1", task.getData1());
					value.put("data2", task.getData2());
					value.put("data3", task.getData3());
					value.put("data4", task.getData4());
					valueList.add(value);
				}
			}
			try {
				long[] ids = BaiduPCSTaskDBHandler.getInstance(c)
						.insert("taskinfo", null, valueList);
				// The second pass skips null tasks just as the first did, so the n-th id goes to
				// the n-th non-null task; for example, a list [A, null, B] with ids [7, 8] gives
				// A=7 and B=8. index advances only on non-null tasks, so nulls do not use up an
				// id. On IOException no task gets an id or a date.
				iter = taskList.iterator();
				int index = 0;
				while (index < ids.length && iter.hasNext()) {
					BaiduPCSFileTransferTask task = iter.next();
					if (task != null) {
						task.setmTaskId(ids[index]);
						task.setmDate(String.valueOf(date));
						index++;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			valueList.clear();
		}
	}
	
	/**
	 * The task must be non-null, because it is read without a check. If the insert throws, the
	 * task is still stamped with the date but its id becomes -1.
	 */
	public static long createTask(final Context c, final BaiduPCSFileTransferTask task) {
		long taskId = -1;
		long date = System.currentTimeMillis();
		ContentValues value = new ContentValues();
		value.put("account_id", BaiduPCSCommon.getInstance()
				.getAccountID());
		value.put("type", task.getmType());
		value.put("state", 100);
		value.put("local_url", task.getmLocalPath());
		value.put("remote_url", task.getmRemotePath());
		value.put("size", 0);
		value.put("date", date);
		value.put("offset_size", 0);
		value.put("extra_info_num", task.getExtraInfoNum());
		value.put("data1", task.getData1());
		value.put("data2", task.getData2());
		value.put("data3", task.getData3());
		value.put("data4", task.getData4());
		try {
			taskId = BaiduPCSTaskDBHandler.getInstance(c)
					.insert("taskinfo", null, value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		task.setmTaskId(taskId);
		task.setmDate(String.valueOf(date));
		return taskId;
	}
	
	/**
	 * Inserts one subfiletaskinfo row per non-null sub-file, linked by task_id to the parent's id,
	 * so the parent must already hold the id from createTask. Both local_url and remote_url are
	 * set to the sub-file's path.
	 */
	public static void createTask(final Context c, final BaiduPCSFileTransferTask task, 
			final List<BaiduPCSFileTransferTask.SubFileInfo> subFileList) {
		if (task != null && subFileList != null) {
			try {
				long date = System.currentTimeMillis();
				String accountId = BaiduPCSCommon.getInstance().getAccountID();
				long taskId = task.getmTaskId();
				int type = task.getmType();
				List<ContentValues> valueList = new ArrayList<ContentValues>();
				for (BaiduPCSFileTransferTask.SubFileInfo subTask : subFileList) {
					if(subTask != null) {
						ContentValues value = new ContentValues();
						value.put("account_id", accountId);
						value.put("task_id", taskId);
						value.put("type", type);
						value.put("state", 100);
						value.put("local_url", subTask.path);
						value.put("remote_url", subTask.path);
						value.put("is_dir", subTask.isDir ? 1 : 0);
						value.put("size", subTask.size);
						value.put("date", date);
						value.put("offset_size", subTask.offset);
						value.put("extra_info_num", task.getExtraInfoNum());
						value.put("data1", task.getData1());
						value.put("data2", task.getData2());
						// For types 2 and 0, data3 stores getUploadSameNameFile() instead of
						// getData3().
						if (type == 2 || type == 0) {
							value.put("data3",task.getUploadSameNameFile());
						} else {
							value.put("data3", task.getData3());
						}
						
						value.put("data4", task.getData4());
						valueList.add(value);
					}
				}
				long[] ids = BaiduPCSTaskDBHandler.getInstance(c).insert("subfiletaskinfo", null, valueList);
				
				// Ids are matched to sub-files by list position i, and the size check keeps i
				// inside the list when the handler returns more ids than there are entries.
				for(int i = 0; i < ids.length; i++) {
					if (i < subFileList.size()) {
						BaiduPCSFileTransferTask.SubFileInfo subTask = subFileList.get(i);
						if (subTask != null) {
							subTask.id = ids[i];
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes the task row by _id and then its sub-file rows by task_id. The return value is
	 * always -1, whatever the outcome.
	 */
	public static int deleteTask(final Context c, final long taskId) {
		try {
			BaiduPCSTaskDBHandler.getInstance(c).delete(
					"taskinfo", "_id=?",
					new String[] { String.valueOf(taskId) });
			BaiduPCSTaskDBHandler.getInstance(c).delete(
					"subfiletaskinfo", "task_id=?",
					new String[] { String.valueOf(taskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * The same whereClause and arguments are applied to both tables, so the clause may only name
	 * columns that both tables have, such as account_id, type or state. The return value is always
	 * -1.
	 */
	public static int deleteTask(final Context c, String whereClause, String[] whereArgs) {
		try {
			BaiduPCSTaskDBHandler.getInstance(c).delete(
					"taskinfo", whereClause, whereArgs);
			BaiduPCSTaskDBHandler.getInstance(c).delete(
					"subfiletaskinfo", whereClause, whereArgs);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Ignores the Context and delegates to the package-private overload.
	 */
	public static void loadTaskByCursor(final Context c,
			BaiduPCSFileTransferTask task, Cursor cursor) {
		loadTaskByCursor(task, cursor);
	}

	static void loadTaskByCursor(BaiduPCSFileTransferTask task, Cursor cursor) {
		// A null task or a null or closed cursor leaves the task untouched and only logs a
		// warning.
		if (task == null || cursor == null || cursor.isClosed()) {
			Log.w(TAG, "task or cursor is not available. task=" + task
					+ ",cursor=" + cursor);
			return;
		}

		// Holding the task's lock makes threads that also synchronize on the task see all fields
		// set together rather than a half-loaded task.
		synchronized (task) {
			task.setmTaskId(cursor.getLong(TASKID_COLUMN_INDEX));

			task.setmType(cursor.getInt(TYPE_COLUMN_INDEX));

			// Map the stored state to the state a reloaded task starts in
			int mState = cursor.getInt(STATE_COLUMN_INDEX);
			// Stored states 101, 107, 100 and 112 load as 105. States 103, 106, 109, 104 and -1
			// load as 106. Any other value, for example 110, passes through unchanged.
			if (mState == 101
					|| mState == 107
					|| mState == 100
					|| mState == 112) {
				mState = 105;
			} else if (mState == 103
					|| mState == 106
					|| mState == 109) {
				mState = 106;
			} else if (mState == 104
					|| mState == -1) {
				mState = 106;
			}
			task.setCurrentState(mState);

			task.setmRemotePath(cursor.getString(REMOTE_URL_COLUMN_INDEX));

			task.setmSize(cursor.getLong(SIZE_COLUMN_INDEX));

			task.setmOffset(cursor.getLong(OFFSET_COLUMN_INDEX));

			// The date is written as a long of milliseconds but read back here as a string.
			task.setmDate(cursor.getString(DATE_COLUMN_INDEX));

			String path = cursor.getString(LOCAL_URL_COLUMN_INDEX);
			task.setmLocalPath(path);
			// A null local path leaves the task's previous file name in place.
			if (path != null) {
				task.setFileName(BaiduPCSFileHelper.getFileName(path));
			}

			task.setExtraInfoNum(cursor.getInt(EXTRA_INFO_NUM_COLUMN_INDEX));

			task.setData1(cursor.getString(DATA1_COLUMN_INDEX));

			task.setData2(cursor.getString(DATA2_COLUMN_INDEX));

			task.setData3(cursor.getString(DATA3_COLUMN_INDEX));

			task.setData4(cursor.getString(DATA4_COLUMN_INDEX));
		}
	}

	/**
	 * Writes val as a string into the caller-named column of the task row. It returns the
	 * handler's result, or -1 if an IOException occurs.
	 */
	public static int updateTask(final Context c, final long taskId,
			final String val, final String column) {
		ContentValues value = new ContentValues();
		value.put(column, val);
		int id = -1;
		try {
			id = BaiduPCSTaskDBHandler.getInstance(c).update(
					"taskinfo", value, "_id=?",
					new String[] { String.valueOf(taskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Same as the previous method, but on a caller-chosen table; for subfiletaskinfo, taskId must
	 * be a sub-file row id.
	 */
	public static int updateTask(final Context c, String table, final long taskId,
			final String val, final String column) {
		ContentValues value = new ContentValues();
		value.put(column, val);
		int id = -1;
		try {
			id = BaiduPCSTaskDBHandler.getInstance(c).update(
					table, value, "_id=?",
					new String[] { String.valueOf(taskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Applies the update to every taskinfo row matching the selection, not just one id.
	 */
	public static int updateTask(final Context c, final String val,
			final String column, final String selection,
			final String[] selectionArgs) {
		ContentValues value = new ContentValues();
		value.put(column, val);
		int id = -1;
		try {
			id = BaiduPCSTaskDBHandler.getInstance(c).update("taskinfo", value,
					selection, selectionArgs);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * data2 is the column that the offset methods fill with an MD5 string, so this update also
	 * clears it to an empty string.
	 */
	public static int updateTaskAndResetMD5(final Context c, final long taskId,
			final String val, final String column) {
		ContentValues value = new ContentValues();
		value.put(column, val);
		value.put("data2", "");
		int id = -1;
		try {
			id = BaiduPCSTaskDBHandler.getInstance(c).update(
					"taskinfo", value, "_id=?",
					new String[] { String.valueOf(taskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Touches only the parent row; see the five-argument overload for also updating a sub-file
	 * row.
	 */
	public static int updateTaskOffset(Context c, long taskId, long offset) {
		ContentValues value = new ContentValues();
		value.put("offset_size", offset);
		int id = -1;
		try {
			id = BaiduPCSTaskDBHandler.getInstance(c).update(
					"taskinfo", value, "_id=?",
					new String[] { String.valueOf(taskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Passes both updates to the handler in one call: the parent row's offset and the sub-file
	 * row's own offset. The long result comes from the handler, or is -1 if an IOException occurs.
	 */
	public static long updateTaskOffset(Context c, long taskId, long offset, 
			long subTaskId, long subTaskOffset) {
		ContentValues value = new ContentValues();
		value.put("offset_size", offset);
		
		ContentValues subFileValue = new ContentValues();
		subFileValue.put("offset_size", subTaskOffset);
		long result = -1;
		try {
			result = BaiduPCSTaskDBHandler.getInstance(c).update("taskinfo", value, "_id=?",
					new String[] { String.valueOf(taskId) }, "subfiletaskinfo", subFileValue,
					"_id=?", new String[] { String.valueOf(subTaskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The MD5 goes into data2 on the parent row only; the sub-file row receives just its offset.
	 */
	public static long updateTaskOffsetAndMD5(Context c, long taskId, long offset, String md5,
			long subTaskId, long subTaskOffset) {
		ContentValues value = new ContentValues();
		value.put("offset_size", offset);
		value.put("data2", md5);
		
		ContentValues subFileValue = new ContentValues();
		subFileValue.put("offset_size", subTaskOffset);
		long result = -1;
		try {
			result = BaiduPCSTaskDBHandler.getInstance(c).update("taskinfo", value, "_id=?",
					new String[] { String.valueOf(taskId) }, "subfiletaskinfo", subFileValue,
					"_id=?", new String[] { String.valueOf(subTaskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Single-table form of the offset-and-MD5 update, for tasks without a sub-file row.
	 */
	public static int updateTaskOffsetAndMd5(Context c, long taskId,
			long offset, String md5) {
		ContentValues value = new ContentValues();
		value.put("offset_size", offset);
		value.put("data2", md5);
		int id = -1;
		try {
			id = BaiduPCSTaskDBHandler.getInstance(c).update(
					"taskinfo", value, "_id=?",
					new String[] { String.valueOf(taskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Sets the size column of the task row identified by _id in taskinfo.
	 */
	public static int updateTaskSize(Context c, long taskId, long size) {
		ContentValues value = new ContentValues();
		value.put("size", size);
		int id = -1;
		try {
			id = BaiduPCSTaskDBHandler.getInstance(c).update(
					"taskinfo", value, "_id=?",
					new String[] { String.valueOf(taskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Same as the previous method, but on a caller-chosen table, matched by that table's _id.
	 */
	public static int updateTaskSize(Context c, String table, long taskId, long size) {
		ContentValues value = new ContentValues();
		value.put("size", size);
		int id = -1;
		try {
			id = BaiduPCSTaskDBHandler.getInstance(c).update(
					table, value, "_id=?",
					new String[] { String.valueOf(taskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * errorCode is written into extra_info_num, the same column createTask fills from
	 * getExtraInfoNum(), so after a reload the error code comes back through setExtraInfoNum.
	 */
	public static int updateTaskState(Context c, long taskId, int state,
			int errorCode) {
		ContentValues value = new ContentValues();
		value.put("state", state);
		value.put("extra_info_num", errorCode);
		int num = -1;
		try {
			num = BaiduPCSTaskDBHandler.getInstance(c).update(
					"taskinfo", value, "_id=?",
					new String[] { String.valueOf(taskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return num;
	}
	
	/**
	 * Changes only state; extra_info_num is left as it was.
	 */
	public static int updateTaskState(Context c, String table, long taskId, int state) {
		ContentValues value = new ContentValues();
		value.put("state", state);
		int num = -1;
		try {
			num = BaiduPCSTaskDBHandler.getInstance(c).update(
					table, value, "_id=?",
					new String[] { String.valueOf(taskId) });
		} catch (IOException e) {
			e.printStackTrace();
		}
		return num;
	}
}
