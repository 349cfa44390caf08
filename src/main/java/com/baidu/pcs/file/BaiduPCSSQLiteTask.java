/*
 * Base class for units of database work: runTransaction wraps the subclass hook performTransaction
 * in a SQLite transaction that is committed only when the hook returns true, while runQuery calls
 * performQuery with no transaction; both hooks return false unless overridden.
 */
package com.baidu.pcs.file;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.baidu.pcs.BaiduPCSLog;

public abstract class BaiduPCSSQLiteTask {

	private static final String TAG = "SQLiteTask";

	public void runTransaction(SQLiteDatabase db, Handler handler) {
		db.beginTransaction();
		try {
			if (performTransaction(db, handler)) {
				db.setTransactionSuccessful();
			}
		} catch (IllegalStateException e) {
			BaiduPCSLog.e(TAG, e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs after a caught IllegalStateException or a false result too, so the work is
			// rolled back unless it was marked successful.
			db.endTransaction();
		}
	}

	public void runQuery(SQLiteDatabase db, Handler handler) {
		performQuery(db, handler);
	}

	protected boolean performTransaction(SQLiteDatabase db, Handler handler) {

		return false;
	}

	protected boolean performQuery(SQLiteDatabase db, Handler handler) {

		return false;
	}

}
