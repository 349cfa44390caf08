/*
 * Tests the provider's notes, notebook and resource tables through a ContentResolver. It also
 * supplies insertNote, which other tests use to add a text note in a given notebook. Small helpers
 * query a URI, count its rows or read one column of the first row. The tests cover seeding,
 * notebook note counts following inserts and deletes, resources going with their note, notebook
 * rename and delete reaching notes, and refusal of an unknown URI.
 */
package zte.com.cn.cloudnotepad.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotepadProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private Cursor query(Uri uri, String where) {
        return resolver.query(uri, null, where, null, null);
    }

    private int count(Uri uri, String where) {
        Cursor c = query(uri, where);
        int n = c.getCount();
        c.close();
        return n;
    }

    private String string(Uri uri, String column) {
        Cursor c = query(uri, null);
        c.moveToFirst();
        // Reads the first row only, so it suits single-item URIs.
        String value = c.getString(c.getColumnIndex(column));
        c.close();
        return value;
    }

    /**
     * Shared across every insertNote call, so each note gets a strictly larger updated time.
     */
    private static long lastUpdated;

    public static Uri insertNote(ContentResolver resolver, String title, String notebook) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // Content is a JSON array with one text block whose text equals the title. The title goes
        // in as is, so it must not contain a quote or backslash.
        values.put("content", "[{\"type\":\"text\",\"content\":\"" + title + "\",\"name\":\"\",\"size\":\"\",\"time\":\"\"}]");
        values.put("notebook", notebook);
        // Example: two calls within millisecond 1000 give 1000 and then 1001, so ordering by
        // updated never ties.
        lastUpdated = Math.max(lastUpdated + 1, System.currentTimeMillis());
        values.put("updated", lastUpdated);
        return resolver.insert(DataSchema.NotesTable.NOTES_CONTENT_URI, values);
    }

    @Test
    public void tablesSupportInsertQueryUpdateAndDelete() {
        assertEquals("new notebook, all notes and four notebooks are seeded", 6,
                count(DataSchema.NotebookTable.NOTEBOOK_CONTENT_URI, null));

        Uri note = insertNote(resolver, "Shopping", "Work");
        ContentValues values = new ContentValues();
        values.put("title", "Groceries");
        assertEquals(1, resolver.update(note, values, null, null));
        assertEquals("Groceries", string(note, "title"));
        // The notebook row with id 3 counts this note: its number is "1" here and "0" once the
        // note is deleted.
        assertEquals("1", string(Uri.withAppendedPath(DataSchema.NotebookTable.NOTEBOOK_CONTENT_URI, "3"), "number"));

        ContentValues resource = new ContentValues();
        resource.put("hash", "abc");
        resource.put("name", "abc.jpg");
        resource.put("note_id", ContentUris.parseId(note));
        Uri res = resolver.insert(DataSchema.ResourceTable.RESOURCE_CONTENT_URI, resource);
        assertEquals("abc.jpg", string(res, "name"));

        assertEquals(1, resolver.delete(note, null, null));
        assertEquals("a note's resources go with it", 0, count(DataSchema.ResourceTable.RESOURCE_CONTENT_URI, null));
        assertEquals("0", string(Uri.withAppendedPath(DataSchema.NotebookTable.NOTEBOOK_CONTENT_URI, "3"), "number"));
    }

    @Test
    public void notebookRenameAndDeleteReachTheirNotes() {
        insertNote(resolver, "Report", "Work");
        insertNote(resolver, "Essay", "Study");
        insertNote(resolver, "Trip", "Holidays");
        // Six seeded rows plus the new Holidays give seven; Work and Study already exist.
        assertEquals("a note in an unknown notebook creates it", 7,
                count(DataSchema.NotebookTable.NOTEBOOK_CONTENT_URI, null));

        ContentValues values = new ContentValues();
        values.put("title", "Office");
        // Renaming through a where clause on the notebook table also rewrites the notebook column
        // of that notebook's notes.
        resolver.update(DataSchema.NotebookTable.NOTEBOOK_CONTENT_URI, values, "title = 'Work'", null);
        assertEquals(1, count(DataSchema.NotesTable.NOTES_CONTENT_URI, "notebook = 'Office'"));

        // Deleting the Study notebook deletes its note too, leaving Report and Trip.
        resolver.delete(DataSchema.NotebookTable.NOTEBOOK_CONTENT_URI, "title = 'Study'", null);
        assertEquals(0, count(DataSchema.NotesTable.NOTES_CONTENT_URI, "notebook = 'Study'"));
        assertEquals(2, count(DataSchema.NotesTable.NOTES_CONTENT_URI, null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        // A path the provider does not match, such as /tag, makes insert throw
        // IllegalArgumentException.
        resolver.insert(Uri.parse("content://" + DataSchema.AUTHORITY + "/tag"), new ContentValues());
    }
}
