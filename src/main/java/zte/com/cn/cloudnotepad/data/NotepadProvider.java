/*
 * Exposes the notes, notebook, resource and user tables through content URIs, backed by a
 * NotepadDB whose file name depends on the account id stored in default shared preferences.
 * sUriMatcher maps each path to a code, and query, insert, update, delete and getType switch on
 * that code. The "/#" forms limit the operation to the single _id taken from the second path
 * segment. Notes inserts whose values carry a "type" of "notepad" or "ztenote" are handed to
 * restore helpers. Completed updates and deletes notify observers of the request URI, plain
 * inserts notify the new row's URI, and query cursors watch the URI they were asked for.
 */
package zte.com.cn.cloudnotepad.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.restore.RestoreNotePad;
import zte.com.cn.cloudnotepad.restore.RestoreZteNote;

public class NotepadProvider extends ContentProvider implements DataSchema {

    /**
     * These are the codes sUriMatcher returns. The switches below handle only the notes, notebook,
     * resource and user codes and throw IllegalArgumentException for any other.
     */
    public static final int NOTES           = 1;
    public static final int NOTES_ID        = 2;
    public static final int NOTEBOOK        = 3;
    public static final int NOTEBOOK_ID     = 4;
    public static final int TAG             = 5;
    public static final int TAG_ID          = 6;
    public static final int RESOURCE        = 7;
    public static final int RESOURCE_ID     = 8;
    public static final int USER            = 9;
    public static final int USER_ID         = 10;

    /**
     * Static and assigned only in onCreate; every query, insert, update and delete reads it.
     */
    public static NotepadDB mOpenHelper = null;//声明一个NotepadDB实例作为缺省数据库

    public boolean onCreate() {
        Log.d("NoteProvider", "in onCreate()");

        // When NoteApp reports a positive database version it cannot handle, onCreate returns
        // false and no helper is created.
        if (NoteApp.getMaxExistDbVersionCantHandle(getContext()) > 0) {
            return false;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String user_id = pref.getString("account_user_id", null);
        // Example: an account id "42" gives notepad_42.db; a missing or empty id gives notepad.db.
        String dbName = "notepad" + (TextUtils.isEmpty(user_id) ? "" : "_" + user_id) + ".db";
        mOpenHelper = new NotepadDB(getContext(), dbName);
        return true;
    }

    /**
     * 查询，如果URI类型不正常，抛出异常
     */ 
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();		
 
        // For the ID codes, appendWhere adds "_id=<segment>" and SQLiteQueryBuilder ANDs it with
        // the caller's selection. Example: notes/7 with selection "title=?" reads rows where _id=7
        // AND (title=?). The "#" pattern admits only digits in that segment.
        switch (sUriMatcher.match(uri)) {//添加表名
        case NOTES:
            qb.setTables("notes");
            break;
        case NOTES_ID:
            qb.setTables("notes");
            qb.appendWhere("_id=");
            qb.appendWhere(uri.getPathSegments().get(1));
            break;
        case NOTEBOOK:
            qb.setTables("notebook");
            break;
        case NOTEBOOK_ID:
            qb.setTables("notebook");
            qb.appendWhere("_id=");
            qb.appendWhere(uri.getPathSegments().get(1));
            break;
        case RESOURCE:
            qb.setTables("resource");
            break;
        case RESOURCE_ID:
            qb.setTables("resource");
            qb.appendWhere("_id=");
            qb.appendWhere(uri.getPathSegments().get(1));
            break;
        case USER:
            qb.setTables("user");
            break;
        case USER_ID:
            qb.setTables("user");
            qb.appendWhere("_id=");
            qb.appendWhere(uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
 
        // 真正地查询数据
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c =
                qb.query(db, projection, selection, selectionArgs, null, null,
 sortOrder);
 
        // 设置通知URI
        if (c != null) {
            // Ties the cursor to the request URI, so a later notifyChange on it reaches this
            // cursor's observers.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        //返回Cursor传回客户端
        return c;
    }

    /**
     * 插入数据
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
 
        Log.d("notedev","uri"+uri);
 
        if (initialValues != null) {
            // Copies the caller's values, or starts empty when none were passed, so the restore
            // helpers and db.insert work on the provider's own ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
 
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
 
        // Validate the requested uri
        if (sUriMatcher.match(uri) == NOTES) {
            // A "type" of "notepad" or "ztenote" hands the whole insert to a restore helper. The
            // provider returns the helper's URI, or the request URI when the helper returns null,
            // and sends no notification of its own on this path.
            if ("notepad".equals(values.get("type"))) {
                RestoreNotePad restoreNotePad = new RestoreNotePad(getContext(), db, values);
                Uri returnUri = restoreNotePad.insertNotePad();
                if (returnUri == null) {
                    return uri;
                }
                return returnUri;
            } else if ("ztenote".equals(values.get("type"))) {
                RestoreZteNote restoreZteNote = new RestoreZteNote(getContext(), db, values);
                Uri returnUri = restoreZteNote.insertZteNote();
                if (returnUri != null) {
                    return returnUri;
                }
                return uri;
            }

            // "title" is the null-column hack, so an empty values set still inserts a row with a
            // null title. The notes insert triggers adjust notebook counts, and may create a
            // notebook, inside this one call.
            long rowId = db.insert("notes", "title", values);
            // db.insert returns -1 on failure, which skips this branch; control then falls through
            // to return null at the end.
            if (rowId > 0) {
                Uri noteUri =
                        ContentUris.withAppendedId(NotesTable.NOTES_CONTENT_URI,
                                rowId);
                getContext().getContentResolver().notifyChange(noteUri, null);
                return noteUri;
            }           
        } else if (sUriMatcher.match(uri) == NOTEBOOK) {
            long rowId = db.insert("notebook", "title", values);
            if (rowId > 0) {
                Uri notebookUri =
                        ContentUris
                                .withAppendedId(NotebookTable.NOTEBOOK_CONTENT_URI,
                                        rowId);
                getContext().getContentResolver().notifyChange(notebookUri, null);
                return notebookUri;
            }
        } else if (sUriMatcher.match(uri) == RESOURCE) {
            long rowId = db.insert("resource", "hash", values);
            if (rowId > 0) {
                Uri resourceUri =
                        ContentUris
                                .withAppendedId(ResourceTable.RESOURCE_CONTENT_URI,
                                        rowId);
                getContext().getContentResolver().notifyChange(resourceUri, null);
                return resourceUri;
            }
      } else if (sUriMatcher.match(uri) == USER) {
          // Same pattern as the other tables, with "password" as the null-column hack.
          long rowId = db.insert("user", "password", values);
          if (rowId > 0) {
              Uri userUri = ContentUris.withAppendedId(UserTable.USER_CONTENT_URI,rowId);
              getContext().getContentResolver().notifyChange(userUri, null);
              return userUri;
          }
      } else {
          // Only the collection URIs accept inserts; ID URIs and all unknown URIs land here.
          throw new IllegalArgumentException("Unknown URI " + uri);
      }
 
        return null;
    }

    /**
     * 删除数据
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case NOTES:
            count = db.delete("notes", where, whereArgs);
            break;
 
        case NOTES_ID:
            String  uri_segment = uri.getPathSegments().get(1);
            // The caller's where is wrapped in parentheses after "_id=<segment> AND", so an OR
            // inside it cannot reach rows beyond that id. Example: notes/7 with "title=?" deletes
            // where _id=7 AND (title=?).
            count = db.delete("notes", "_id="
                    + uri_segment+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case NOTEBOOK:
            count = db.delete("notebook", where, whereArgs);
            break;
        case NOTEBOOK_ID:
            uri_segment = uri.getPathSegments().get(1);
            count = db.delete("notebook", "_id="
                    + uri_segment+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case RESOURCE:
            count = db.delete("resource", where, whereArgs);
            break;
        case RESOURCE_ID:
            uri_segment = uri.getPathSegments().get(1);
            count = db.delete("resource", "_id="
                    + uri_segment+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case USER:
            count = db.delete("user", where, whereArgs);
            break;
        case USER_ID:
            uri_segment = uri.getPathSegments().get(1);
            count = db.delete("user", "_id="+uri_segment+(!TextUtils.isEmpty(where)?" AND ("+where+')':""),whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI "+uri);            
        }
 
        // Sent for the request URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri,null);
        return count;
}

    /**
     * 更新数据
     */
   public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case NOTES:
            count = db.update("notes", values, where, whereArgs);
            break;
            
        case NOTES_ID:
            String uri_segment = uri.getPathSegments().get(1);
            // Same _id-plus-where combining as delete. Changing a note's notebook here fires the
            // count triggers; renaming a notebook through the NOTEBOOK codes rewrites its notes'
            // notebook column.
            count = db.update("notes", values, "_id=" 
                   + uri_segment + (!TextUtils.isEmpty(where) ? " AND (" + where+')' : ""),whereArgs);
            break;
        case NOTEBOOK:
            count = db.update("notebook", values, where, whereArgs);
            break;
 
        case NOTEBOOK_ID:
            uri_segment = uri.getPathSegments().get(1);
            count = db.update("notebook", values, "_id=" 
                    + uri_segment+(!TextUtils.isEmpty(where) ? " AND (" + where+')' : ""),whereArgs);
            break;
        case RESOURCE:
            count = db.update("resource", values, where, whereArgs);
            break;
            
        case RESOURCE_ID:
            uri_segment = uri.getPathSegments().get(1);
            count = db.update("resource", values, "_id=" 
                    + uri_segment + (!TextUtils.isEmpty(where) ? " AND (" + where+')' : ""),whereArgs);
            break;
        case USER:
        	count = db.update("user", values, where, whereArgs);
        	break;
        case USER_ID:
            uri_segment = uri.getPathSegments().get(1);
            
            count = db.update("user",values,"_id="+ uri_segment + (!TextUtils.isEmpty(where)? " AND ("+ where + ')' :""),whereArgs);
          break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
 
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
 
    /**
     * Collection codes map to vnd.android.cursor.dir types and ID codes to vnd.android.cursor.item
     * types; any other match throws.
     */
    public String getType(Uri uri) {
        String ret = null;
        switch (sUriMatcher.match(uri)) {
        case NOTES:
            ret = "vnd.android.cursor.dir/notes";
            break;
        case NOTES_ID:
            ret = "vnd.android.cursor.item/notes";
            break;
        case NOTEBOOK:
            ret = "vnd.android.cursor.dir/notebook";
            break;
        case NOTEBOOK_ID:
            ret = "vnd.android.cursor.item/notebook";
            break;
        case RESOURCE:
            ret = "vnd.android.cursor.dir/resource";
            break;
        case RESOURCE_ID:
            ret = "vnd.android.cursor.item/resource";
            break;
        case USER:
            ret = "vnd.android.cursor.dir/user";
            break;
        case USER_ID:
            ret = "vnd.android.cursor.item/user";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI "+uri);
        }
        return ret;
    }
 
    public static final UriMatcher sUriMatcher;
 
    static {
        // A URI that matches no pattern yields NO_MATCH, which every switch above sends to its
        // default branch.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "notes", NOTES);
        sUriMatcher.addURI(AUTHORITY, "notes/#", NOTES_ID);
        sUriMatcher.addURI(AUTHORITY, "notebook", NOTEBOOK);
        sUriMatcher.addURI(AUTHORITY, "notebook/#", NOTEBOOK_ID);
        sUriMatcher.addURI(AUTHORITY, "tag", TAG);
        sUriMatcher.addURI(AUTHORITY, "tag/#", TAG_ID);
        sUriMatcher.addURI(AUTHORITY, "resource", RESOURCE);
        sUriMatcher.addURI(AUTHORITY, "resource/#", RESOURCE_ID);
        sUriMatcher.addURI(AUTHORITY, "user", USER);
        sUriMatcher.addURI(AUTHORITY, "user/#", USER_ID);
    }

}
