/*
 * Reads and writes rows of the resource table through the content resolver at
 * ResourceTable.RESOURCE_CONTENT_URI. Queries use PROJECTION_RESOURCE and turn each cursor row
 * into a RESOURCE_DATA through getResourceData, keeping only its name. The write methods insert a
 * ContentValues row, or delete rows by row id or by note id. Every call goes through the Context
 * given to the constructor, and every method catches its own exceptions, so reads report failure
 * as null and writes report nothing.
 */
package zte.com.cn.cloudnotepad.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * 资源文件表操作
 * 
 */
public class ResourceData implements DataSchema {

    private Context mContext;
    
    /**
     * Plain holder for one resource row; its fields mirror the columns of PROJECTION_RESOURCE,
     * with id taken from _id.
     */
    public static class RESOURCE_DATA {
        public int id;
        public String hash;
        public String name;
        public String type;
        public String size;
        public int note_id;
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(" { ");
            sb.append("id = "+id).append(", hash = "+hash)
              .append(", name = "+name).append(", type = "+type)
              .append(", size = "+size).append(", note_id = "+note_id)
              .append(" }");
            return sb.toString();
        }
    }
    
    public ResourceData(Context context) {
        mContext = context;
    }
    
    /**
     * These column names must match the ones getResourceData looks up by name.
     */
    private static final String[] PROJECTION_RESOURCE = new String [] {
        "_id",
        "hash",
        "name",
        "type",
        "size",
        "note_id",
    };
    
    /**
     * Returns the names of all resource rows in the provider's default order; any exception,
     * including a null cursor reaching moveToNext, gives null instead of a list.
     */
    public ArrayList<String> getResourceList() {
        ArrayList<String> resourceNameList = new ArrayList<String>();
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(
                    ResourceTable.RESOURCE_CONTENT_URI, PROJECTION_RESOURCE, null, null, null);
            while (c.moveToNext()) {
                RESOURCE_DATA rData = getResourceData(c);
                resourceNameList.add(rData.name);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return resourceNameList;
    }
    
    /**
     * Returns names of resources held only by this note, or null when none match or the query
     * fails, never an empty list. Example: note 5 has rows with hashes a, b, b and note 7 has hash
     * a; a is dropped by the first subquery and both b rows by the self-join, so the result is
     * null.
     */
    public ArrayList<String> getUniqueResourceNameListByNoteId(int noteId) {
        // resources of this note whose hash is used neither by another note nor twice within this note
        String selection = "note_id = "+noteId
          +" and hash not in (select distinct hash from resource where note_id != "+noteId+")"
          +" and hash not in (select distinct A.hash from resource A, resource B"
          +" where B.hash = A.hash"
          +" and A._id != B._id"
          +" and B.note_id = "+noteId
          +" and A.note_id = "+noteId
          +")";
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(
                    ResourceTable.RESOURCE_CONTENT_URI, PROJECTION_RESOURCE, selection, null, null);
            if ((c != null)
              && (c.getCount() != 0)) {
                ArrayList<String> resourceList = new ArrayList<String>();
                while (c.moveToNext()) {
                    RESOURCE_DATA rData = getResourceData(c);
                    resourceList.add(rData.name);
                }
                return resourceList;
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

    /**
     * Reads the current cursor row into a new RESOURCE_DATA; the cursor must be positioned on a
     * row and carry all six projected columns.
     */
    private RESOURCE_DATA getResourceData(Cursor c) {
        RESOURCE_DATA data = new RESOURCE_DATA();

        data.id = c.getInt(c.getColumnIndex("_id"));
        data.hash = c.getString(c.getColumnIndex("hash"));
        data.name = c.getString(c.getColumnIndex("name"));
        data.type = c.getString(c.getColumnIndex("type"));
        data.size = c.getString(c.getColumnIndex("size"));
        data.note_id = c.getInt(c.getColumnIndex("note_id"));
        return data;
    }

    /**
     * Inserts values as given; a failed insert is silently ignored, so callers get no sign of it.
     */
    public void saveResourceData(ContentValues values) {
        try {
            mContext.getContentResolver().insert(ResourceTable.RESOURCE_CONTENT_URI, values);
        } catch (Exception e) {
        }
    }
    
    /**
     * Deletes the single row whose _id is appended to the table URI.
     */
    public void deleteResourceData(int id) {
        Uri item = ContentUris.withAppendedId(ResourceTable.RESOURCE_CONTENT_URI, id);
        try {
            mContext.getContentResolver().delete(item, null, null);
        } catch (Exception e) {
        }
    }
    
    /**
     * Deletes every resource row of the note; because the id is an int, the concatenated selection
     * holds only a plain number.
     */
    public void deleteResourceDataByNoteId(int id) {
      String selection = "note_id = " + id;
      try {
          mContext.getContentResolver().delete(ResourceTable.RESOURCE_CONTENT_URI, selection, null);
      } catch (Exception e) {
      }
    }
    

}
