/*
 * Content provider authority, content URIs for the notes, notebook, resource and user tables, and
 * the sort clauses for note queries.
 */
package zte.com.cn.cloudnotepad.data;

import android.net.Uri;

/**
 * 数据库的表和URI定义
 */
public interface DataSchema {

    /**
     * Every table URI is built from this authority, so changing it moves all four.
     */
    String AUTHORITY = "talletia.com.cn.cloudnotepad.data";

    /**
     * 笔记查询的排序: 0 最新, 1 最早, 2 按标题, 3 按位置
     */
    String[] SortOrder = new String[] {
        "updated DESC",
        "updated ASC",
        "title ASC",
        "address ASC"
    };

    interface NotesTable {
        Uri NOTES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");
    }

    interface NotebookTable {
        Uri NOTEBOOK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notebook");
    }

    interface ResourceTable {
        Uri RESOURCE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/resource");
    }

    interface UserTable {
        Uri USER_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user");
    }
}
