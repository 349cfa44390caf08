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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotepadProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(NotepadProvider.class, DataSchema.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private int count(Uri uri, String where) {
        Cursor c = resolver.query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void newDatabaseHoldsTheSeededNotebooks() {
        assertEquals(6, count(DataSchema.NotebookTable.NOTEBOOK_CONTENT_URI, null));
    }
}
