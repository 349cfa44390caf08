/*
 * Keeps a single password in the user table through the content resolver. getPassword and
 * updatePassword both address the row with id 1, while savePassword inserts a new row without
 * naming an id. Failures are swallowed, so the read returns null and the writes return nothing.
 */
package zte.com.cn.cloudnotepad.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * 用户表操作类
 * 
 */
public class UserData implements DataSchema {
    public static final String[] PROJECTION_USER = new String [] {
        "password"
    };
    
    private Context mContext;

    public UserData(Context context) {
        mContext = context;
    }

    /**
     * Returns the password of row 1, or null if that row is absent or the query throws.
     */
    public String getPassword() {
        Uri item = ContentUris.withAppendedId(UserTable.USER_CONTENT_URI, 1);
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(
                    item, PROJECTION_USER, null, null, null);
            if (c.moveToFirst()) {
                return c.getString(c.getColumnIndex("password"));
            } 
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public void savePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        try {
            mContext.getContentResolver().insert(UserTable.USER_CONTENT_URI, values);
        } catch (Exception e) {
        }
    }
    
    /**
     * Overwrites the password in row 1 only.
     */
    public void updatePassword(String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        Uri item = ContentUris.withAppendedId(UserTable.USER_CONTENT_URI, 1);
        try {
            mContext.getContentResolver().update(item, values, null, null);
        } catch (Exception e) {
        }
    }
}
