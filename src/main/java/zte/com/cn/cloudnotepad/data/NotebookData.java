/*
 * Reads and writes notebook rows through the content resolver, and caches the last full read in
 * the static mNotebookList that all instances share. getNotebookList replaces that cache;
 * updateNotebookData writes the cached order back; getTotalNotesNumber sums the cache. Inserts and
 * deletes go straight to the provider and do not touch the cache, so it stays stale until the next
 * read.
 */
package zte.com.cn.cloudnotepad.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * 笔记本表操作类, mNotebookList 按 sequence 排序:
 * [0] 新建笔记本, [1] 全部笔记, 从 [2] 起为笔记本
 */
public class NotebookData implements DataSchema {
    public static final String[] PROJECTION_NOTEBOOK = new String[] {
        "_id", "title", "number", "cover", "sequence"
    };

    /**
     * Static, so every instance and caller sees the same list.
     */
    public static ArrayList<NOTEBOOK_DATA> mNotebookList = new ArrayList<NOTEBOOK_DATA>();

    private Context mContext;

    public static class NOTEBOOK_DATA {
        public int id;
        public String title;
        public int number;
        public int cover;
        public int sequence;
    }

    public NotebookData(Context context) {
        mContext = context;
    }

    public void getNotebookList() {
        // Fills a local list and swaps it in at the end. Readers never see a half-filled list, and
        // a failing query leaves the old cache in place. Column indexes 0 to 4 follow
        // PROJECTION_NOTEBOOK.
        ArrayList<NOTEBOOK_DATA> list = new ArrayList<NOTEBOOK_DATA>();
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(NotebookTable.NOTEBOOK_CONTENT_URI,
                    PROJECTION_NOTEBOOK, null, null, "sequence ASC");
            while (c != null && c.moveToNext()) {
                NOTEBOOK_DATA data = new NOTEBOOK_DATA();
                data.id = c.getInt(0);
                data.title = c.getString(1);
                data.number = c.getInt(2);
                data.cover = c.getInt(3);
                data.sequence = c.getInt(4);
                list.add(data);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        mNotebookList = list;
    }

    public void insertNoteBookData(NOTEBOOK_DATA data) {
        ContentValues values = new ContentValues();
        values.put("title", data.title);
        values.put("number", data.number);
        values.put("cover", data.cover);
        values.put("sequence", data.sequence);
        Uri uri = mContext.getContentResolver().insert(NotebookTable.NOTEBOOK_CONTENT_URI, values);
        if (uri != null) {
            // The new row id is the last segment of the returned URI. If insert returns null,
            // data.id keeps its old value.
            data.id = (int) ContentUris.parseId(uri);
        }
    }

    /**
     * 写回列表: 标题, 封面, 以及按列表顺序的 sequence
     */
    public void updateNotebookData() {
        // Each row's sequence becomes its list index, so reordering the list and calling this
        // renumbers every row. The number column is not written back.
        for (int i = 0; i < mNotebookList.size(); i++) {
            NOTEBOOK_DATA data = mNotebookList.get(i);
            data.sequence = i;
            ContentValues values = new ContentValues();
            values.put("title", data.title);
            values.put("cover", data.cover);
            values.put("sequence", i);
            updateNotebookData(values, data.id);
        }
    }

    public void updateNotebookData(ContentValues values, int id) {
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(NotebookTable.NOTEBOOK_CONTENT_URI, id), values, null, null);
    }

    public void deleteNotebookData(int id) {
        mContext.getContentResolver().delete(
                ContentUris.withAppendedId(NotebookTable.NOTEBOOK_CONTENT_URI, id), null, null);
    }

    public boolean getNameDuplicate(String title) {
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(NotebookTable.NOTEBOOK_CONTENT_URI,
                    PROJECTION_NOTEBOOK, "title = ?", new String[] { title }, null);
            // True when at least one row matches the title exactly, as the provider compares it.
            return c != null && c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static int getTotalNotesNumber() {
        int total = 0;
        // Starts at index 2 to skip the two fixed entries: numbers [0, 9, 3, 4] give 7.
        for (int i = 2; i < mNotebookList.size(); i++) {
            total += mNotebookList.get(i).number;
        }
        return total;
    }
}
