/*
 * Keeps one shared handle to the task database, opened on the first getInstance call, and defines
 * its schema: an account table, a taskinfo table of transfer records, a subfiletaskinfo table and
 * a taskresponse table, plus triggers that delete an account's tasks and a task's responses when
 * the parent row is deleted. DatabaseHelper builds the whole schema on a fresh database, and on
 * upgrade it replays each intermediate version step in order.
 */
package com.baidu.pcs.file;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.pcs.BaiduPCSLog;

import java.io.IOException;

public class BaiduPCSTaskDBHandler extends BaiduPCSAbstractDBHandler {

	private static final String BAIDU_NETDISK_DATABASE_NAME = "xclouddisk.db";

	private static final String TAG = "TaskDB";

	/**
	 * Raising this makes the helper's onUpgrade run updateVersion once per new version; a number
	 * with no case of its own falls to the default branch, which runs onCreate.
	 */
	protected static final int DATABASE_VERSION = 4;

	private static final String COLUMN_TYPE_INTEGER = "INTEGER";

	private static final String COLUMN_TYPE_TEXT = "TEXT";

	protected static final String TABLE_ACCOUNT = "CREATE TABLE account ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "account TEXT);";

	/**
	 * Databases older than version 3 get extra_info_num and data1 to data4 through ALTER
	 * statements in upgradeToVerThree rather than through this statement.
	 */
	protected static final String TABLE_TASK_INFO = "CREATE TABLE taskinfo ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "account_id INTEGER," + "type INTEGER," + "state INTEGER,"
			+ "local_url TEXT," + "remote_url TEXT," + "date TEXT,"
			+ "size INTEGER," + "offset_size INTEGER,"
			+ "extra_info_num INTEGER," + "data1 TEXT," + "data2 TEXT,"
			+ "data3 TEXT," + "data4 TEXT );";
	
	protected static final String TABLE_SUB_FILE_TASK_INFO = "CREATE TABLE subfiletaskinfo ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "account_id INTEGER,"
			+ "task_id INTEGER,"
			+ "type INTEGER," + "state INTEGER," + "local_url TEXT," + "remote_url TEXT," 
			+ "is_dir INTEGER,"
			+ "date TEXT," + "size INTEGER,"
			+ "offset_size INTEGER," + "extra_info_num INTEGER," + "data1 TEXT," + "data2 TEXT,"
			+ "data3 TEXT," + "data4 TEXT );";

	protected static final String TABLE_TASK_REPONSE = "CREATE TABLE taskresponse ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "task_id INTEGER,"
			+ "response TEXT );";

	protected static final String TRIGGER_ACCOUNT_DELETE = "CREATE TRIGGER task_delete_on_account_delete "
			+ "AFTER DELETE ON account "
			+ "BEGIN "
			+ "  DELETE FROM taskinfo "
			+ "  WHERE "
			+ "  account_id = old._id; "
			+ "END;";

	protected static final String TRIGGER_TASK_DELETE = "CREATE TRIGGER response_clean_on_task_delete "
			+ "AFTER DELETE ON taskinfo "
			+ "BEGIN "
			+ "  DELETE FROM taskresponse "
			+ "  WHERE "
			+ "  task_id = old._id; "
			+ "END;";

	/**
	 * Set lazily by getInstance and cleared by destroy, so the next getInstance builds and opens a
	 * new handler.
	 */
	private static BaiduPCSTaskDBHandler _INSTANCE = null;

	BaiduPCSTaskDBHandler(Context context) {
		super(context);
		mDatabaseHelper = new DatabaseHelper(context);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; the context is checked
	 * only while no instance exists, and later calls ignore it.
	 */
	public static synchronized BaiduPCSTaskDBHandler getInstance(Context context)
			throws java.io.IOException {
		if (_INSTANCE == null) {
			if (context == null) {
				throw new IOException("context is null");
			} else {
				_INSTANCE = new BaiduPCSTaskDBHandler(context);
				_INSTANCE.open();
			}
		}
		return _INSTANCE;
	}

	public void destroy() {
		super.close();
		_INSTANCE = null;
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, BAIDU_NETDISK_DATABASE_NAME, null,
					DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			BaiduPCSLog.i(TAG, "onCreate " + db.getVersion());
			// An SQLException is logged and not rethrown, and the statements after the failing one
			// do not run.
			try {
				db.execSQL(TABLE_ACCOUNT);
				db.execSQL(TABLE_TASK_INFO);
				db.execSQL(TABLE_TASK_REPONSE);
				db.execSQL(TRIGGER_TASK_DELETE);
				db.execSQL(TRIGGER_ACCOUNT_DELETE);
				db.execSQL(TABLE_SUB_FILE_TASK_INFO);
			} catch (SQLException e) {
				BaiduPCSLog.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			BaiduPCSLog.i(TAG, "upgrading database from version " + oldVersion
					+ " to " + newVersion);
			upgradeVersion(db, oldVersion, newVersion);
		}

		/**
		 * For example, taskinfo, data1 and TEXT give "alter table taskinfo add [data1] TEXT", with
		 * the brackets quoting the column name.
		 */
		private String sqlColumnADD(String tableName, String columnName,
				String columnType) {
			String sql = "alter table " + tableName + " add [" + columnName
					+ "] " + columnType;
			return sql;
		}

		// 升级数据库
		private void upgradeVersion(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Applies every step after the stored version: going from 2 to 4 runs step 3 and then
			// step 4, and going from 1 to 4 runs steps 2, 3 and 4.
			for (int i = oldVersion + 1; i <= newVersion; i++) {
				updateVersion(db, i);
			}
		}

		private void updateVersion(SQLiteDatabase db, int newVersion) {
			switch (newVersion) {
			case 2:
				upgradeToVerTwo(db);
				break;
			case 3:
				upgradeToVerThree(db);
				break;
			case 4:
				upgradeToVerFour(db);
				break;
			// Any step number other than 2, 3 or 4 runs the full onCreate instead.
			default:
				onCreate(db);
				break;
			}
		}

		/**
		 * The version 2 step only logs and changes no schema.
		 */
		private void upgradeToVerTwo(SQLiteDatabase db) {
			BaiduPCSLog.i(TAG, "upgradeToVerTwo");

		}

		private void upgradeToVerThree(SQLiteDatabase db) {
			BaiduPCSLog.i(TAG, "upgradeToVerThree");
			// SQLite rejects adding a column that already exists; that error is logged, the
			// remaining ALTERs in this step are skipped, and the upgrade goes on to the next
			// version.
			try {
				db.execSQL(sqlColumnADD("taskinfo", "extra_info_num", "INTEGER"));
				db.execSQL(sqlColumnADD("taskinfo", "data1", "TEXT"));
				db.execSQL(sqlColumnADD("taskinfo", "data2", "TEXT"));
				db.execSQL(sqlColumnADD("taskinfo", "data3", "TEXT"));
				db.execSQL(sqlColumnADD("taskinfo", "data4", "TEXT"));
			} catch (Exception e) {
				BaiduPCSLog.i(TAG, "onUpgrade.newVersion.3:" + e.toString());
			}
		}
		
		private void upgradeToVerFour(SQLiteDatabase db) {
			BaiduPCSLog.i(TAG, "upgradeToVerFour");
			// Adds the sub-file table to databases created before version 4; onCreate already
			// creates it for new databases, and a failed create here is only logged.
			try {
				db.execSQL(TABLE_SUB_FILE_TASK_INFO);
			} catch (Exception e) {
				BaiduPCSLog.i(TAG, "onUpgrade.newVersion.4:" + e.toString());
			}
		}

	}

}
