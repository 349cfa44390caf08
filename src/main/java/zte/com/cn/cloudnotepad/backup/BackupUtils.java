/*
 * Keeps backup settings in the app's default shared preferences, and writes each one synchronously
 * with commit. It also tells whether the signed-in account changed, and swaps the provider's
 * database for a per-account file.
 */
package zte.com.cn.cloudnotepad.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import zte.com.cn.cloudnotepad.data.NotepadDB;
import zte.com.cn.cloudnotepad.data.NotepadProvider;

/**
 * 备份用到的设置: 云盘令牌, 上次备份时间, 当前账号
 */
public class BackupUtils {
    private static final String KEY_ACCESS_TOKEN = "baidu_access_token";
    private static final String KEY_BACKUP_TIME = "last_backup_time";
    private static final String KEY_USER_ID = "account_user_id";

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getAccessTokenFromSharedPrefs(Context context) {
        // Null when no token has been saved yet.
        return getPrefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public static void saveAccessTokenToSharedPrefs(Context context, String token) {
        getPrefs(context).edit().putString(KEY_ACCESS_TOKEN, token).commit();
    }

    public static long getBackupTimeFromSharedPrefs(Context context) {
        // 0 when no backup time has been saved.
        return getPrefs(context).getLong(KEY_BACKUP_TIME, 0);
    }

    public static void saveBackupTimeToSharedPrefs(Context context, long time) {
        getPrefs(context).edit().putLong(KEY_BACKUP_TIME, time).commit();
    }

    public static String getUidFromSharedPrefs(Context context) {
        return getPrefs(context).getString(KEY_USER_ID, null);
    }

    public static void saveUidToSharedPrefs(Context context, String uid) {
        getPrefs(context).edit().putString(KEY_USER_ID, uid).commit();
    }

    /**
     * An empty old id counts as a change only if the new id is non-empty. With old null: new ""
     * gives false, and new "7" gives true. With old "7": new null or "8" gives true.
     */
    public static boolean checkLoginStateChanged(Context context, String oldUid, String newUid) {
        if (TextUtils.isEmpty(oldUid)) {
            return !TextUtils.isEmpty(newUid);
        }
        return !oldUid.equals(newUid);
    }

    /**
     * Closes the current helper before replacing it, so the previous database is not left open. A
     * uid of "42" selects notepad_42.db; a null or empty uid selects notepad.db. The application
     * context keeps the helper from holding a shorter-lived context.
     */
    public static void changeDataBaseByUid(Context context, String uid) {
        if (NotepadProvider.mOpenHelper != null) {
            NotepadProvider.mOpenHelper.close();
        }
        NotepadProvider.mOpenHelper = new NotepadDB(context.getApplicationContext(),
                "notepad" + (TextUtils.isEmpty(uid) ? "" : "_" + uid) + ".db");
    }
}
