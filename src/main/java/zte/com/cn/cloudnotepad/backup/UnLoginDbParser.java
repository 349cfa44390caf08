/*
 * Moves the notebooks, notes, cover images and resources of an older notepad database into the
 * current data store, then empties that database and its file folders. parse opens the old
 * database read/write and reads it through its own query helper, which matches provider URIs to
 * table names but runs against the opened file rather than the provider. Notebooks are merged by
 * title first; then each note is saved anew, and its cover file and resource rows are re-keyed to
 * the new note id. Only when reading the notes threw nothing are the remaining folders moved and
 * the old rows and folders wiped; the old database is closed last.
 */
package zte.com.cn.cloudnotepad.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.DataSchema;
import zte.com.cn.cloudnotepad.data.NotebookData;
import zte.com.cn.cloudnotepad.data.NotepadProvider;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.ResourceData;
import zte.com.cn.cloudnotepad.utils.FileUtils;

/**
 * One instance serves one parse call: mDb, the top folder path and the failure flag are set during
 * that call and shared by the private helpers below.
 */
public class UnLoginDbParser {
    private static final String TAG = "UnLoginDbParser";

    /**
     * The old database being migrated, opened in parse and closed at its end, so the helpers that
     * read it work only inside a parse call; getContentValues and getNotesList also branch on its
     * schema version.
     */
    protected SQLiteDatabase mDb;

    protected Context mContext;

    // the old notes could not be read: they and their files stay where they are
    private boolean mIsException = false;

    public UnLoginDbParser(Context context) {
        mContext = context;
    }

    public void parse() {
        // Uses the app's own notepad.db; the other overload takes any path, so a test database can
        // be migrated the same way.
        String dbPath = mContext.getDatabasePath("notepad.db").getAbsolutePath();
        parse(dbPath);
    }

    /**
     * Phone storage path plus a separator, set at the start of parse; folder names are appended
     * directly to it, so a storage path /x gives /x/Resource/ and so on.
     */
    private String UNLOGIN_TOP_DIR;

    public void parse(String testDbPath) {
        String dbPath = testDbPath;
        // Read/write because clearDbAndFiles later deletes and re-inserts rows in this same file.
        mDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        UNLOGIN_TOP_DIR = NoteApp.getInstance().getPhoneStoragePath() + File.separator;
        parseNotebooks();
        parseNotes();
        // mIsException is set only by getNotesList, so when the notes could not be read the
        // folders and old rows are left in place; an empty notes table does not set it, and
        // cleanup still runs.
        if (!mIsException) {
            // Files are moved out before clearDbAndFiles deletes these same folders.
            parseNoteThumb();
            clearDbAndFiles();
        }
        mDb.close();
    }

    /**
     * Re-seeds the six default notebooks after the table was emptied: sequences 0 to 5 in order,
     * number 0 for all, cover 0 for the first three and then 1, 2 and 3; the titles come from
     * localized string resources and are spliced into the SQL text.
     */
    private void initNotebookTable() {
        String sqlBase = "INSERT INTO notebook(title, number, cover, sequence) VALUES ";
        String sql = sqlBase + "('" + mContext.getText(R.string.new_notebook)
                + "', '0', '0', '0');";
        mDb.execSQL(sql);
        sql = sqlBase + "('" + mContext.getText(R.string.all_notes)
                + "', '0', '0', '1');";
        mDb.execSQL(sql);
        sql = sqlBase + "('" + mContext.getText(R.string.work_notes)
                + "', '0', '0', '2');";
        mDb.execSQL(sql);
        sql = sqlBase + "('" + mContext.getText(R.string.study_notes)
                + "', '0', '1', '3');";
        mDb.execSQL(sql);
        sql = sqlBase + "('" + mContext.getText(R.string.original_notes)
                + "', '0', '2', '4');";
        mDb.execSQL(sql);
        sql = sqlBase + "('" + mContext.getText(R.string.diary_notes)
                + "', '0', '3', '5');";
        mDb.execSQL(sql);
    }

    /**
     * Wipes the resource, notes and notebook rows of the old database, re-creates its default
     * notebooks, and deletes five folders under the top directory. Content/ is cleared here even
     * though parseNotes moved only the covers of migrated notes out of it, so any other file left
     * there goes too.
     */
    private void clearDbAndFiles() {
        mDb.delete("resource", null, null);
        mDb.delete("notes", null, null);
        mDb.delete("notebook", null, null);
        initNotebookTable();
        clearDir(UNLOGIN_TOP_DIR + "Resource/");
        clearDir(UNLOGIN_TOP_DIR + "Content/");
        clearDir(UNLOGIN_TOP_DIR + "Wallpapers/");
        clearDir(UNLOGIN_TOP_DIR + "location/");
        clearDir(UNLOGIN_TOP_DIR + "temp/");
    }

    /**
     * Deletes the direct children of dir and then dir itself; File.delete removes a directory only
     * when it is empty, so a non-empty subfolder stays and dir with it. A missing path or a plain
     * file is ignored.
     */
    private void clearDir(String dir) {
        File dirFile = new File(dir);
        if (null == dirFile || !dirFile.isDirectory()) {
            return;
        }
        File[] files = dirFile.listFiles();
        // listFiles gives null on an I/O error and an empty array for an empty folder; either way
        // only the folder itself is removed.
        if (null == files || files.length == 0) {
            dirFile.delete();
            return;
        }
        for (File f : files) {
            if (null == f || !f.exists()) {
                continue;
            }
            f.delete();
        }
        dirFile.delete();
    }

    /**
     * Moves each entry of dir into findir under the same name through FileUtils.renameTo and logs
     * each result. Paths are joined by plain concatenation, so both must end with a separator; an
     * empty or unreadable dir does nothing.
     */
    private void copyNoteThumb(String dir, String findir) {
        File file = new File(dir);
        String files[] = file.list();
        if (files == null || files.length == 0) {
            return;
        }
        boolean r;
        for (int i = 0; i < files.length; i++) {
            r = FileUtils.renameTo(dir + files[i], findir + files[i]);
            Log.d(TAG, "move file " + files[i] + r);
        }
    }

    private void parseNoteThumb() {
        // These files keep their names, so moving them into the current storage folders is enough;
        // covers are moved per note in parseNotes because their names carry the note id.
        copyNoteThumb(UNLOGIN_TOP_DIR + "Resource/", FileUtils.getResourceStoragePath());
        copyNoteThumb(UNLOGIN_TOP_DIR + "Wallpapers/", FileUtils.getWallPaperStoragePath());
        copyNoteThumb(UNLOGIN_TOP_DIR + "location/", FileUtils.getLocationStoragePath());
    }

    private void parseNotebooks() {
        List<NotebookData.NOTEBOOK_DATA> noteBooksList = getNoteBookList();
        // null means the old notebook table is empty, so nothing is merged.
        if (noteBooksList == null) {
            return;
        }
        NotebookData notebookData = new NotebookData(mContext);
        notebookData.getNotebookList();
        // count starts at the current number of notebooks and rises by one per insert, so new
        // notebooks take the next sequence slots: with 6 existing and 2 new ones, they get 6 and
        // 7.
        int count = NotebookData.mNotebookList.size();
        NotebookData.NOTEBOOK_DATA savedNotebook;
        for (int i = 0; i < noteBooksList.size(); i++) {
            boolean isExist = false;
            NotebookData.NOTEBOOK_DATA notebook = noteBooksList.get(i);
            for (int j = 0; j < NotebookData.mNotebookList.size(); j++) {
                savedNotebook = NotebookData.mNotebookList.get(j);
                // Matching is by title only; an old notebook whose title already exists is
                // skipped, not merged.
                if (notebook.title.equals(savedNotebook.title)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                notebook.number = 0;
                notebook.sequence = count;
                count++;
                notebookData.insertNoteBookData(notebook);
            }
        }
    }

    private void parseNotes() {
        List<NotesData.NOTES_DATA> notesList = getNotesList();
        if (notesList == null) {
            return;
        }
        NotesData notesData = new NotesData(mContext);
        notesData.getNotebookGroupList(null, 0);
        ArrayList<NotesData.NOTES_DATA> savedNotesList = new ArrayList<NotesData.NOTES_DATA>();
        Collection<ArrayList<NotesData.NOTES_DATA>> valSet = notesData.mNoteDateGroupMap.values();
        for (ArrayList<NotesData.NOTES_DATA> noteDataList : valSet) {
            savedNotesList.addAll(noteDataList);
        }
        for (int i = 0; i < notesList.size(); i++) {
            NotesData.NOTES_DATA note = notesList.get(i);
            // saveNoteData returns the note's id in the current store, which differs from note.id,
            // so the cover and resources are re-keyed to it: old note 5 saved as 12 turns
            // cover_5.jpg into cover_12.jpg.
            int noteId = notesData.saveNoteData(getContentValues(note));
            // Old covers sit in Content/ under phone storage, the folder clearDbAndFiles deletes
            // later.
            String whereIamOld = NoteApp.getInstance().getPhoneStoragePath() + "/Content/";
            boolean r = FileUtils.renameTo(whereIamOld + "cover_" + note.id + ".jpg",
                    FileUtils.getContentStoragePath() + "cover_" + noteId + ".jpg");
            String info = "in parseNotes(), rename unlogin db cover file from " + whereIamOld
                    + "cover_" + note.id + ".jpg" + " to " + FileUtils.getContentStoragePath()
                    + "cover_" + noteId + ".jpg";
            if (r) {
                Log.d(TAG, info + " success");
            } else {
                Log.e(TAG, info + " failed");
                // When the rename fails, the cover is copied by stream instead, and the source is
                // deleted only if copyFileData returned a file; any exception is printed and the
                // note is still migrated, just without its cover.
                try {
                    InputStream in = new FileInputStream(whereIamOld + "cover_" + note.id + ".jpg");
                    File srcFile = FileUtils.copyFileData(in,
                            FileUtils.getContentStoragePath(), "cover_" + noteId + ".jpg");
                    if (srcFile != null) {
                        // delete source file when copy success
                        File note_src_file = new File(whereIamOld + "cover_" + note.id + ".jpg");
                        note_src_file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Resources are looked up by the old note id in the old database; null means the note
            // has none and the loop moves on.
            List<ResourceData.RESOURCE_DATA> resourceList = getResourceList("note_id = " + note.id);
            if (resourceList == null) {
                continue;
            }
            ContentValues values;
            for (ResourceData.RESOURCE_DATA resource : resourceList) {
                values = getContentValues(resource);
                // Replaces the old note_id that getContentValues copied, tying the resource to the
                // newly saved note.
                values.put("note_id", noteId);
                // Inserted through the content resolver into the current store, while every read
                // here goes to mDb directly.
                mContext.getContentResolver().insert(
                        DataSchema.ResourceTable.RESOURCE_CONTENT_URI, values);
            }
        }
    }

    /**
     * Copies the resource columns without _id, so the insert gets a fresh id; note_id still holds
     * the old id until the caller overrides it.
     */
    private ContentValues getContentValues(ResourceData.RESOURCE_DATA resourceData) {
        ContentValues values = new ContentValues();
        values.put("hash", resourceData.hash);
        values.put("name", resourceData.name);
        values.put("type", resourceData.type);
        values.put("size", resourceData.size);
        values.put("note_id", resourceData.note_id);
        return values;
    }

    /**
     * Builds the row for the current store without _id, so the insert assigns a new one. The gates
     * follow the old database: version 3 adds content_hash and uuid, version 4 and up also
     * reminder, password and reminder_status; older versions leave these keys out.
     */
    private ContentValues getContentValues(NotesData.NOTES_DATA notesData) {
        ContentValues values = new ContentValues();
        values.put("title", notesData.title);
        values.put("content", notesData.content);
        values.put("created", notesData.created);
        values.put("updated", notesData.updated);
        values.put("notebook", notesData.notebook);
        values.put("drawable_src", notesData.drawableSrc);
        values.put("longitude", notesData.longitude);
        values.put("latitude", notesData.latitude);
        values.put("address", notesData.address);
        values.put("map", notesData.map);
        values.put("wallpaper", notesData.wallpaper);
        values.put("size", notesData.size);
        // content_hash and uuid columns exist only after database version 2
        if (mDb.getVersion() > 2) {
            values.put("content_hash", notesData.content_hash);
            values.put("uuid", notesData.uuid);
        }
        if (mDb.getVersion() > 3) {
            values.put("reminder", notesData.reminder);
            values.put("password", notesData.password);
            values.put("reminder_status", notesData.reminder_status);
        }
        return values;
    }

    /**
     * Reads the resource rows matching a raw selection string from the old database; returns null
     * rather than an empty list when nothing matches, and closes the cursor it got on each path.
     */
    private List<ResourceData.RESOURCE_DATA> getResourceList(String selection) {

        // The index comments are informational only; columns are looked up by name below.
        final String[] PROJECTION = new String[] {
                "_id",
                // 0
                "hash",
                // 1
                "name",
                // 2
                "type",
                // 3
                "size",
                // 4
                "note_id",
                // 5
        };

        Cursor cursor = query(DataSchema.ResourceTable.RESOURCE_CONTENT_URI, PROJECTION,
                selection, null,
                null);
        List<ResourceData.RESOURCE_DATA> resourceList = null;
        if (null == cursor || cursor.getCount() == 0) {
            if (null != cursor) {
                cursor.close();
            }
            return null;
        } else {
            resourceList = new ArrayList<ResourceData.RESOURCE_DATA>();
            // count is above zero here, so moveToFirst lands on a row and the do-while reads it
            // before advancing.
            cursor.moveToFirst();
            try {
                do {
                    ResourceData.RESOURCE_DATA resourceData = new ResourceData.RESOURCE_DATA();
                    resourceData.id = cursor
                            .getInt(cursor.getColumnIndex("_id"));
                    resourceData.hash = cursor.getString(cursor
                            .getColumnIndex("hash"));
                    resourceData.name = cursor.getString(cursor
                            .getColumnIndex("name"));
                    resourceData.type = cursor.getString(cursor
                            .getColumnIndex("type"));
                    resourceData.size = cursor.getString(cursor
                            .getColumnIndex("size"));
                    resourceData.note_id = cursor.getInt(cursor
                            .getColumnIndex("note_id"));
                    resourceList.add(resourceData);
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
        return resourceList;
    }

    /**
     * Reads each notebook row of the old database in query order; null when the table is empty.
     */
    private List<NotebookData.NOTEBOOK_DATA> getNoteBookList() {

        final String[] PROJECTION = new String[] {
                "_id",
                // 0
                "title",
                // 1
                "number",
                // 2
                "cover",
                // 3
                "sequence",
                // 4
        };

        Cursor cursor = query(DataSchema.NotebookTable.NOTEBOOK_CONTENT_URI, PROJECTION, null,
                null, null);
        List<NotebookData.NOTEBOOK_DATA> notebookDataList = null;
        if (null == cursor || cursor.getCount() == 0) {
            if (null != cursor) {
                cursor.close();
            }
            return null;
        } else {
            notebookDataList = new LinkedList<NotebookData.NOTEBOOK_DATA>();
            cursor.moveToFirst();
            try {
                do {
                    NotebookData.NOTEBOOK_DATA notebook = new NotebookData.NOTEBOOK_DATA();
                    notebook.id = cursor.getInt(cursor
                            .getColumnIndex("_id"));
                    notebook.title = cursor.getString(cursor
                            .getColumnIndex("title"));
                    notebook.number = cursor.getInt(cursor
                            .getColumnIndex("number"));
                    notebook.cover = cursor.getInt(cursor
                            .getColumnIndex("cover"));
                    notebook.sequence = cursor.getInt(cursor
                            .getColumnIndex("sequence"));
                    notebookDataList.add(notebook);
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
        return notebookDataList;
    }

    /**
     * Reads all old notes in a shape fitting the old schema version: version 2 or lower selects
     * the 13 base columns and derives content_hash and uuid itself, version 3 adds content_hash
     * and uuid, and version 4 and up selects every column. Any exception sets mIsException and
     * returns null, which parse treats as a failed read.
     */
    private List<NotesData.NOTES_DATA> getNotesList() {
        Cursor cursor = null;
        try {
            final String[] PROJECTION = new String[] {
                    "_id",
                    // 0
                    "title",
                    // 1
                    "content",
                    // 2
                    "created",
                    // 3
                    "updated",
                    // 4
                    "notebook",
                    // 5
                    "drawable_src",
                    // 6
                    "longitude",
                    // 7
                    "latitude",
                    // 8
                    "address",
                    // 9
                    "map",
                    // 10
                    "wallpaper",
                    // 11
                    "size",
                    // 12
            };
            String[] projection = PROJECTION;
            // content_hash and uuid columns exist only after database version 2
            if (mDb.getVersion() > 2) {
                final String[] PROJECTION_NEW = new String[] {
                        "_id",
                        // 0
                        "title",
                        // 1
                        "content",
                        // 2
                        "created",
                        // 3
                        "updated",
                        // 4
                        "notebook",
                        // 5
                        "drawable_src",
                        // 6
                        "longitude",
                        // 7
                        "latitude",
                        // 8
                        "address",
                        // 9
                        "map",
                        // 10
                        "wallpaper",
                        // 11
                        "size",
                        // 12
                        "content_hash",
                        // 13
                        "uuid",
                        // 14
                };
                // A null projection asks SQLite for all columns, which brings the reminder,
                // password and reminder_status columns read below.
                projection = mDb.getVersion() > 3 ? null : PROJECTION_NEW;
            }

            cursor = query(DataSchema.NotesTable.NOTES_CONTENT_URI, projection, null, null,
                    null);
            List<NotesData.NOTES_DATA> notesDataList = null;
            if (null == cursor || cursor.getCount() == 0) {
                // An empty table returns null without setting mIsException; the finally block
                // still closes the cursor.
                return null;
            } else {
                notesDataList = new LinkedList<NotesData.NOTES_DATA>();
                cursor.moveToFirst();
                do {
                    NotesData.NOTES_DATA notes = new NotesData.NOTES_DATA();
                    notes.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    notes.title = cursor.getString(cursor
                            .getColumnIndex("title"));
                    notes.content = cursor.getString(cursor
                            .getColumnIndex("content"));
                    notes.created = cursor.getLong(cursor
                            .getColumnIndex("created"));
                    notes.updated = cursor.getLong(cursor
                            .getColumnIndex("updated"));
                    notes.notebook = cursor.getString(cursor
                            .getColumnIndex("notebook"));
                    notes.drawableSrc = cursor.getString(cursor
                            .getColumnIndex("drawable_src"));
                    notes.longitude = cursor.getInt(
                            cursor.getColumnIndex("longitude"));
                    notes.latitude = cursor.getInt(
                            cursor.getColumnIndex("latitude"));
                    notes.address = cursor.getString(cursor
                            .getColumnIndex("address"));
                    notes.map = cursor.getString(cursor
                            .getColumnIndex("map"));
                    notes.wallpaper = cursor.getString(cursor
                            .getColumnIndex("wallpaper"));
                    notes.size = cursor.getString(cursor
                            .getColumnIndex("size"));
                    // content_hash and uuid columns exist only after database version 2
                    if (mDb.getVersion() > 2) {
                        notes.content_hash = cursor.getString(cursor
                                .getColumnIndex("content_hash"));
                        notes.uuid = cursor.getString(cursor
                                .getColumnIndex("uuid"));
                        if (mDb.getVersion() > 3) {
                            notes.reminder = cursor.getLong(cursor.getColumnIndex("reminder"));
                            notes.password = cursor.getInt(cursor.getColumnIndex("password"));
                            notes.reminder_status = cursor.getInt(cursor.getColumnIndex("reminder_status"));
                        }
                    } else {
                        // compute the content hash for the note
                        byte[] contenthash = FileUtils.messageDigest(notes.content.getBytes());
                        notes.content_hash = FileUtils.mdByteToString(contenthash);
                        // These old notes get an empty uuid.
                        notes.uuid = "";
                    }
                    notesDataList.add(notes);
                } while (cursor.moveToNext());
            }
            return notesDataList;
        } catch (Exception e) {
            // any failure while reading yields no notes, and the old database is kept
            Log.e(TAG, "in getNotesList(), reading the old notes failed", e);
            mIsException = true;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Mirrors the provider's URI matching but queries mDb, so provider URIs select tables in the
     * opened old file. Codes 1, 3 and 7 select the whole notes, notebook or resource table; 2, 4
     * and 8 also restrict _id to the second path segment; any other URI throws
     * IllegalArgumentException.
     */
    private Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (NotepadProvider.sUriMatcher.match(uri)) {
            case 1: // Notes

                qb.setTables("notes");
                break;

            case 2: // Notes_id
                qb.setTables("notes");
                qb.appendWhere("_id=");
                qb.appendWhere(uri.getPathSegments().get(1));
                break;

            case 3: // NoteBooks

                qb.setTables("notebook");
                break;

            case 4: // NoteBook_id
                qb.setTables("notebook");
                qb.appendWhere("_id=");
                qb.appendWhere(uri.getPathSegments().get(1));
                break;

            case 7:
                qb.setTables("resource");
                break;

            case 8:
                qb.setTables("resource");
                qb.appendWhere("_id=");
                qb.appendWhere(uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Get the database and run the query
        Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        if (null != c) {
            // Registers the provider URI for change notifications on the returned cursor; the
            // helpers here read it once and close it.
            c.setNotificationUri(mContext.getContentResolver(), uri);
        }
        return c;
    }
}
