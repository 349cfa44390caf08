package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.data.DataSchema;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aWrittenNoteIsSavedInTheCurrentNotebook() throws Exception {
        CreateNewNoteActivity editor = Robolectric.buildActivity(CreateNewNoteActivity.class,
                new Intent(app, CreateNewNoteActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) editor.findViewById(R.id.title_EditText)).setText("Plans");
        LinearLayout blocks = editor.findViewById(R.id.new_note_res_layout);
        ((EditText) blocks.getChildAt(0)).setText("Visit the museum");
        editor.findViewById(R.id.action_save).performClick();
        StandIn.waitFor(() -> editor.isFinishing());

        Cursor c = app.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Plans", c.getString(c.getColumnIndex("title")));
        assertEquals("Work", c.getString(c.getColumnIndex("notebook")));
        assertTrue(c.getString(c.getColumnIndex("content")).contains("Visit the museum"));
        c.close();
    }
}
