/*
 * Builds and upgrades the SQLite database that holds notes, notebooks, attachments (resource) and
 * a user password row. onCreate creates the four tables first, then adds triggers that keep each
 * notebook's note count and display order in step with the notes table, and finally seeds six
 * notebook rows whose titles come from string resources. onOpen turns on foreign-key enforcement
 * for every connection, so resource rows are removed along with their note. onUpgrade adds the
 * version-4 columns and, when coming from version 2, fills uuid and content_hash for old rows; it
 * then empties the content storage directory.
 */
package zte.com.cn.cloudnotepad.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.FileUtils;

public class NotepadDB extends SQLiteOpenHelper implements DataSchema {

    /**
     * Kept only so initNotebookData, which runs inside onCreate, can read the localized notebook
     * titles.
     */
    private Context mContext = null;

    public NotepadDB(Context context) {
        // Schema version 4; SQLiteOpenHelper calls onUpgrade when an existing file carries a lower
        // version.
        super(context, "notepad.db", null, 4);
        this.mContext = context;
    }

    public NotepadDB(Context context, String dbName) {
        // Same schema version as the default constructor, but with a caller-chosen file name, so
        // the provider can keep one database file per account.
        super(context, dbName, null, 4);
        this.mContext = context;
    }

    /**
     * 创建数据表,包括笔记，笔记本，资源，用户等等
     */
    public void onCreate(SQLiteDatabase db) {
        Log.d("notedev", "in onCreate(), db version = " + db.getVersion());
        // Tables come first because the triggers refer to both notes and notebook; notes must also
        // exist before resource, which references notes(_id).
        createNotesTable(db);
        createNotebookTable(db);
        createResourceTable(db);

        createUserTable(db);
        createTriggersOnNoteTable(db);
        initNotebookData(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps foreign keys off per connection, so this runs on every open; without it the
        // ON DELETE CASCADE from resource to notes would not remove anything.
        db.execSQL("PRAGMA foreign_keys = ON");
    }

    /**
     * 创建笔记表
     */
    private void createNotesTable(SQLiteDatabase db) {
        Log.d("NotepadDB", "in createNotesTable(), db version = " + db.getVersion());
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE notes ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "title TEXT,"
        + "content TEXT,"
        + "created INTEGER,"
        + "updated INTEGER,"
        + "notebook TEXT, "
        + "drawable_src TEXT,"
        + "longitude INTEGER,"
        + "latitude INTEGER,"
        + "address TEXT,"
        + "map TEXT,"
        + "wallpaper TEXT,"
        + "size TEXT "
        );

       // Both default to '' and are NOT NULL, so rows that were never given a uuid can be found
       // with an equality test on the empty string.
       builder.append(", content_hash TEXT default '' NOT NULL ");
       builder.append(", uuid TEXT default '' NOT NULL ");

        // These three defaults match the columns upgradeNotesTable adds for version 4, so fresh
        // and upgraded databases end up with the same columns.
        builder.append(", reminder LONG default (0)");
        builder.append(", password INTEGER default (0)");
        builder.append(", reminder_status INTEGER default (0)");
       builder.append(");");

        db.execSQL(builder.toString());

    }

    /**
     *创建笔记本表
     */
    private void createNotebookTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notebook ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "title TEXT,"
                + "number INTEGER,"
                + "cover INTEGER,"
                + "sequence INTEGER"
                + ");");
    }

    /**
     * 创建资源信息表
     */
    private void createResourceTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE resource ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "hash TEXT,"
                + "name TEXT,"
                + "type TEXT,"
                + "size TEXT,"
                + "note_id INTEGER REFERENCES "
                + "notes(_id) ON DELETE CASCADE);"
        );
    }

    /**
     * 创建用户表
     */
    private void createUserTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "password TEXT"
                + ");");
    }

    /**
     * 创建触发器
     */
    private void createTriggersOnNoteTable(SQLiteDatabase db) {
        // When a note moves to another notebook, the new notebook gains 1 only if the old
        // notebook's _id is above 2, and the old one loses 1 under the same test. Example: moving
        // from _id 4 to _id 5 gives 5 +1 and 4 −1; moving from _id 2 to _id 5 changes neither
        // count.
        String trig_notebook_on_note_book_update = "trig_notebook_on_update_note_book";
        db.execSQL(
            "CREATE TRIGGER " + trig_notebook_on_note_book_update + " AFTER UPDATE OF "
            + "notebook ON notes"
            + " FOR EACH ROW BEGIN UPDATE notebook SET "
            + "number = number"
            + "+1 WHERE  title = new."
            + "notebook AND "
            + "(SELECT COUNT(*) FROM notebook"
            + " WHERE title = old."
            + "notebook AND _id > 2)>0 ;"
            + " UPDATE notebook SET "
            + "number = number"
            + "-1 WHERE  title = old."
            + "notebook AND _id > 2; END;"
        );

        // Counts a newly inserted note against the notebook whose title it carries; a note with a
        // null notebook matches no row and changes no count.
        String trig_notebook_on_note_insert = "trig_notebook_on_insert_note";
        db.execSQL(
            "CREATE TRIGGER " + trig_notebook_on_note_insert + " AFTER INSERT ON "
            + "notes FOR EACH ROW BEGIN UPDATE notebook SET "
            + "number = number"
            + "+1 WHERE title = new."
            + "notebook; END;"
        );

        // Runs before the insert, so the AFTER INSERT trigger above already finds the new notebook
        // and raises its count from 0 to 1. An unknown title is inserted at sequence 2 with cover
        // 3, after every sequence above 1 is shifted up. Example: seeded sequences 2..5 become
        // 3..6.
        String trig_insert_notebook_on_widget_note_insert = "trig_insert_notebook_on_widget_insert_note";
        db.execSQL(
            "CREATE TRIGGER " + trig_insert_notebook_on_widget_note_insert + " BEFORE INSERT ON "
            + "notes WHEN new.notebook notnull AND  new."
            + "notebook NOT IN (SELECT title from "
            + "notebook)  BEGIN  UPDATE notebook SET "
            + "sequence = sequence+1 WHERE "
            + "sequence > 1; "
            + " INSERT INTO notebook(title, "
            + "number, cover, sequence"
            + ") VALUES(new.notebook, 0, 3, 2);  END;"
        );

        String trig_notebook_on_note_inactive_update = "trig_notebook_on_update_note_inactive";
        // Takes 1 off the notebook's count only when active changes from 1 to 0; the trigger below
        // adds it back when active goes from 0 to 1.
        db.execSQL(
            "CREATE TRIGGER " + trig_notebook_on_note_inactive_update + " AFTER UPDATE OF "
            + "active ON notes"
            + " FOR EACH ROW BEGIN UPDATE notebook SET "
            + "number = number-1 WHERE ( "
            + "title = new.notebook"
            + " AND  new.active = 0 AND old."
            + "active = 1) ; END;"
        );

        String trig_notebook_on_note_delete_update = "trig_notebook_on_update_note_delete";
        // Fires once per deleted row, including notes removed by the notebook-delete trigger
        // further down.
        db.execSQL(
            "CREATE TRIGGER " + trig_notebook_on_note_delete_update + " AFTER DELETE ON "
            + "notes FOR EACH ROW BEGIN UPDATE notebook SET "
            + "number = number-1 WHERE  "
            + "title = old.notebook; END;"
        );

        String trig_notebook_on_note_active_update = "trig_notebook_on_update_note_active";
        db.execSQL(
            "CREATE TRIGGER " + trig_notebook_on_note_active_update + " AFTER UPDATE OF "
            + "active ON notes FOR EACH ROW BEGIN UPDATE "
            + "notebook SET number = number"
            + "+1 WHERE ( title = new.notebook AND  new."
            + "active = 1 AND old.active = 0) ; END;"
        );

        String trig_note_on_notebook_update = "trig_note_on_update_notebook";
        // Notes refer to their notebook by title rather than by _id, so renaming a notebook must
        // rewrite the notebook column of its notes to keep them attached.
        db.execSQL(
            "CREATE TRIGGER " + trig_note_on_notebook_update + " AFTER UPDATE OF "
            + "title ON notebook FOR EACH ROW BEGIN UPDATE "
            + "notes SET notebook = new.title"
            + " WHERE  notebook = old.title; END;"
        );

        String trig_note_on_notebook_delete = "trig_note_on_delete_notebook";
        // Deleting a notebook deletes its notes; each such deletion fires the notes delete trigger
        // and, with foreign keys on, cascades to their resources.
        db.execSQL(
            "CREATE TRIGGER " + trig_note_on_notebook_delete + " AFTER DELETE ON "
            + "notebook FOR EACH ROW BEGIN DELETE FROM notes"
            + " WHERE notebook = old.title; END;"
        );

        String trig_sequence_on_notebook_delete_ = "trig_sequence_on_delete_notebook";
        // Closes the gap left by a deleted notebook. Example: deleting the row at sequence 3 turns
        // sequences 4 and 5 into 3 and 4.
        db.execSQL(
            "CREATE TRIGGER " + trig_sequence_on_notebook_delete_ + " AFTER DELETE ON "
            + "notebook FOR EACH ROW BEGIN UPDATE "
            + "notebook SET sequence"
            + " = sequence-1 WHERE  sequence"
            + " > old.sequence; END;"
        );
    }

    /**
     * 初始化笔记本数据
     */
    private void initNotebookData(SQLiteDatabase db) {
        // On a fresh table AUTOINCREMENT gives these six rows _id 1 to 6 in this order, so the
        // first two are the ones the move trigger leaves uncounted (_id ≤ 2). The sequence values
        // 0..5 set the display order.
        String sql = "INSERT INTO notebook(title"
                + ", "
                + "number, cover, "
                + "sequence) VALUES ";

        db.execSQL(sql + "('" + mContext.getText(R.string.new_notebook) + "', '0', '0', '0');");
        db.execSQL(sql + "('" + mContext.getText(R.string.all_notes) + "', '0', '0', '1');");
        db.execSQL(sql + "('" + mContext.getText(R.string.work_notes) + "', '0', '0', '2');");
        db.execSQL(sql + "('" + mContext.getText(R.string.study_notes) + "', '0', '1', '3');");
        db.execSQL(sql + "('" + mContext.getText(R.string.original_notes) + "', '0', '2', '4');");
        db.execSQL(sql + "('" + mContext.getText(R.string.diary_notes) + "', '0', '3', '5');");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, whatever the two versions are, also clears the files in the content
        // storage directory.
        upgradeNotesTable(db, oldVersion, newVersion);

        Log.w("NotepadDB", "in onUpgrade(), delete files in directory : " + FileUtils.getContentStoragePath());
        FileUtils.deleteDirectoryFiles(FileUtils.getContentStoragePath());
    }

    private void upgradeNotesTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version-2 database lacks uuid and content_hash; the backfill must come after the
        // ALTERs, since it writes to those columns.
        if (oldVersion == 2) {
            db.execSQL("ALTER TABLE notes ADD COLUMN uuid TEXT default '' NOT NULL");
            db.execSQL("ALTER TABLE notes ADD COLUMN content_hash TEXT default '' NOT NULL");

            updateNotesTableNewColumnValue(db);
        }

        // Both constructors pass 4, so this block runs on every upgrade. From version 2 both
        // blocks run; from version 3 only this one does.
        if (newVersion == 4) {
            db.execSQL("ALTER TABLE notes ADD COLUMN "
                   + "reminder LONG default (0)");

            db.execSQL("ALTER TABLE notes ADD COLUMN "
                    + "password INTEGER default (0)");

            db.execSQL("ALTER TABLE notes ADD COLUMN "
                    + "reminder_status INTEGER default (0)");

            createUserTable(db);
        }
    }

    /**
     * 升级时为旧记录填入新加列的值
     */
    private void updateNotesTableNewColumnValue(SQLiteDatabase db) {
        List<Pair<String, String>> list = getEmptyUuidAndContentHashRecord(db);
        Log.i("NotepadDB", "old record without uuid, list = " + list);
        // A null result (query failed) and an empty one (every row already has a uuid) both leave
        // the table unchanged.
        if (list == null || list.size() == 0) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            String oldContent = list.get(i).second;
            ControlsUtils controlUtils = new ControlsUtils();
            // Each old content string is parsed by ControlsUtils and written back in its
            // re-serialized form; the hash is then taken over that translated text, not the
            // original.
            controlUtils.setControls(oldContent); // translate
            String content = controlUtils.getControlsString();

            Log.d("NotepadDB", "in updateNotesTableNewColumnValue(), before translate, content = " + oldContent);
            Log.d("NotepadDB", "in updateNotesTableNewColumnValue(), after translate, content = " + content);

            ContentValues values = new ContentValues();
            // Digest of the translated content's bytes in the platform default charset, turned
            // into a string by FileUtils.mdByteToString.
            String content_hash = FileUtils.mdByteToString(FileUtils.messageDigest(content.getBytes()));
            values.put("content", content);
            values.put("content_hash", content_hash);

           // A fresh random UUID for each row gives every pre-upgrade note its own identity.
           UUID uuid = UUID.randomUUID();
            values.put("uuid", uuid.toString());

            // The pair holds the _id as text, so it is parsed back to an int to build the WHERE
            // clause.
            db.update("notes", values, "_id = " + Integer.valueOf(list.get(i).first).intValue(), null);
        }
    }

    /**
     * 查询uuid为空的记录
     */
    public List<Pair<String, String>> getEmptyUuidAndContentHashRecord(SQLiteDatabase db) {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();

        Cursor cursor = null;
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("notes");
            // Selects only rows whose uuid still equals the empty default that the version-2
            // upgrade gave them.
            cursor = qb.query(db, new String[] { "_id",
                "content" }, "uuid = \"\"", null, null, null, null);
            Log.d("NotepadDB", "in getEmptyUuidAndContentHashRecord(), cursor = " + cursor);

            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                // The id is stored as a String so that _id and content fit one Pair<String,
                // String>.
                list.add(new Pair<String, String>("" + id, content));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
