/*
 * Tests inserts into the notes URI that carry a type column, which import a note from another
 * format. A notepad row with title and note becomes a note in the Notes notebook with that text in
 * its content. Inserting the same row twice leaves one note. A ztenote row keeps its notebook, and
 * the picture named in drawable_src is taken from Restore/backup/Resource under phone storage.
 * That picture ends up in the app's resource folder, with a resource row linked to the new note.
 */
package zte.com.cn.cloudnotepad.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.data.DataSchema;
import zte.com.cn.cloudnotepad.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Cursor notes() {
        return resolver.query(DataSchema.NotesTable.NOTES_CONTENT_URI, null, null, null, null);
    }

    @Test
    public void notepadImportBecomesANoteOnce() {
        ContentValues values = new ContentValues();
        values.put("type", "notepad");
        values.put("title", "Old memo");
        values.put("note", "Buy milk");
        assertTrue(resolver.insert(DataSchema.NotesTable.NOTES_CONTENT_URI, values) != null);
        // Same values inserted again; only one note must result.
        resolver.insert(DataSchema.NotesTable.NOTES_CONTENT_URI, values);

        Cursor c = notes();
        assertEquals("the same note is imported once", 1, c.getCount());
        c.moveToFirst();
        assertEquals("Notes", c.getString(c.getColumnIndex("notebook")));
        assertTrue(c.getString(c.getColumnIndex("content")).contains("Buy milk"));
        c.close();
    }

    @Test
    public void zteNoteImportBringsItsResources() throws Exception {
        // The picture must already be at the import location before the insert, so the import can
        // find it there.
        File restored = new File(NoteApp.getInstance().getPhoneStoragePath() + "/Restore/backup/Resource/abc123.jpg");
        restored.getParentFile().mkdirs();
        restored.createNewFile();

        ContentValues values = new ContentValues();
        values.put("type", "ztenote");
        values.put("title", "Holiday");
        values.put("content", "[{\"type\":\"picture\",\"content\":\"abc123.jpg\",\"name\":\"\",\"size\":\"\",\"time\":\"\"}]");
        values.put("notebook", "Travel");
        // drawable_src names the file with a size, and the resource row's hash is expected to be
        // the file name without its extension.
        values.put("drawable_src", "<abc123.jpg|2.0KB>");
        values.put("uuid", "u-1");
        values.put("content_hash", "h-1");
        Uri note = resolver.insert(DataSchema.NotesTable.NOTES_CONTENT_URI, values);

        Cursor c = resolver.query(DataSchema.ResourceTable.RESOURCE_CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(ContentUris.parseId(note), c.getLong(c.getColumnIndex("note_id")));
        assertEquals("abc123", c.getString(c.getColumnIndex("hash")));
        c.close();
        assertTrue(new File(FileUtils.getResourceStoragePath(), "abc123.jpg").exists());
        Cursor n = notes();
        n.moveToFirst();
        assertEquals("Travel", n.getString(n.getColumnIndex("notebook")));
        n.close();
    }
}
