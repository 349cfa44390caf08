/*
 * Exercises the note viewer pager. Notes are inserted through the provider, the viewer is opened
 * at a list position, and pages are found by the text they show. The first test covers swiping,
 * which locked notes are listed, the long-press menu on an attached file (saving through the filer
 * alert and sharing), and unlocking a locked note with the stored password. The second test drives
 * each options menu item on a single note, from edit through move, info, export and lock to
 * delete. The shared sorted list ViewNote.mNotesSortList and the viewer's mCurNotesPosition are
 * read directly to check which note is current.
 */
package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.data.DataSchema;
import zte.com.cn.cloudnotepad.data.NotepadProviderTest;
import zte.com.cn.cloudnotepad.data.UserData;
import zte.com.cn.cloudnotepad.filer.FilerSaveAsAlert;
import zte.com.cn.cloudnotepad.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts a note in the Work notebook and, when content is given, stores it with a second
     * update. A null content leaves the column as the insert set it.
     */
    private Uri note(String title, String content) {
        Uri note = NotepadProviderTest.insertNote(app.getContentResolver(), title, "Work");
        if (content != null) {
            ContentValues values = new ContentValues();
            values.put("content", content);
            app.getContentResolver().update(note, values, null, null);
        }
        return note;
    }

    /**
     * Opens the viewer at an index of the sorted list through the position extra, then idles the
     * looper so posted work has run before the caller looks at the pages.
     */
    private ViewNotePagerActivity open(int position) {
        ViewNotePagerActivity viewer = Robolectric.buildActivity(ViewNotePagerActivity.class,
                new Intent(app, ViewNotePagerActivity.class).putExtra("position", position)).setup().get();
        ShadowLooper.idleMainLooper();
        return viewer;
    }

    /**
     * Returns the first pager child that shows the text, or null. Only pages the pager currently
     * holds as children are searched.
     */
    private View page(ViewNotePagerActivity viewer, String text) {
        ViewPager pager = viewer.findViewById(R.id.view_note_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (StartTest.shows(pager.getChildAt(i), text)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void notesAreSwipedALockOpensWithThePasswordAndObjectsAreSavedElsewhere() throws Exception {
        new UserData(app).savePassword("123456");
        // The attachment is written under the resource storage path as abc.txt, the stored name in
        // the note's JSON. minutes.txt is the display name, and the bytes are the text minutes.
        File attachment = new File(FileUtils.getResourceStoragePath(), "abc.txt");
        attachment.getParentFile().mkdirs();
        Files.write(attachment.toPath(), "minutes".getBytes());
        note("Minutes", "[{\"type\":\"other\",\"content\":\"abc.txt\",\"name\":\"minutes.txt\",\"size\":\"1KB\",\"time\":\"\"}]");
        Uri locked = note("Diary", null);
        ContentValues values = new ContentValues();
        // Diary becomes a locked note by setting its password column to 1.
        values.put("password", 1);
        app.getContentResolver().update(locked, values, null, null);
        note("Latest", null);

        // Opened at 0, where the newest note Latest sits. Moving to item 1 must update
        // mCurNotesPosition, and because Diary is locked and was not the one opened, index 1 holds
        // Minutes.
        ViewNotePagerActivity viewer = open(0);
        ViewPager pager = viewer.findViewById(R.id.view_note_pager);
        assertTrue(page(viewer, "Latest") != null);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, viewer.mCurNotesPosition);
        assertEquals("locked notes other than the opened one are left out", "Minutes",
                ViewNote.mNotesSortList.get(1).title);

        View minutes = page(viewer, "minutes.txt");
        View object = minutes.findViewById(R.id.file_name);
        // Climbs from the file name view to its ancestor directly inside the content layout, which
        // is the view the long press is made on.
        while (object.getParent() != minutes.findViewById(R.id.view_note_content_linearlayout)) {
            object = (View) object.getParent();
        }
        object.performLongClick();
        // Activity checking is on only while the menu item at index 1 is clicked, so the start
        // made there has to resolve. The intent that gets queued carries the cloudnotepad.saveas
        // action and is then opened as FilerSaveAsAlert.
        shadowOf(app).checkActivities(true); // the filer app is not installed
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        shadowOf(app).checkActivities(false);
        Intent saveAs = shadowOf(viewer).getNextStartedActivity();
        assertEquals("cloudnotepad.saveas", saveAs.getAction());
        FilerSaveAsAlert alert = Robolectric.buildActivity(FilerSaveAsAlert.class, saveAs).setup().get();
        // Done copies the attachment into the app save path under its display name, so the saved
        // file reads minutes.
        alert.findViewById(R.id.downloadalert_done).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("minutes", new String(Files.readAllBytes(
                new File(NoteApp.getInstance().getSavePath(), "minutes.txt").toPath())));

        object.performLongClick();
        // Item 0 of the same long-press menu starts a chooser intent.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());

        // Opened at 1 with Diary current. Here the locked note is the one opened, so it stays in
        // the list and its page shows the lock view.
        ViewNotePagerActivity lockedViewer = open(1);
        ViewPager lockedPager = lockedViewer.findViewById(R.id.view_note_pager);
        View lock = null;
        // Every held page has a lock view, and the visible one belongs to the locked note. If
        // several were visible, the last one would be kept.
        for (int i = 0; i < lockedPager.getChildCount(); i++) {
            if (lockedPager.getChildAt(i).findViewById(R.id.view_note_lock).getVisibility() == View.VISIBLE) {
                lock = lockedPager.getChildAt(i).findViewById(R.id.view_note_lock);
            }
        }
        assertEquals("Diary", ViewNote.mNotesSortList.get(lockedViewer.mCurNotesPosition).title);
        // Tapping the lock opens a password dialog. Entering the stored 123456 and confirming
        // hides the lock.
        lock.performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name_edit)).setText("123456");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void viewerMenuEditsMovesLocksShowsAndDeletes() throws Exception {
        // Menu items are sent straight to onOptionsItemSelected with RoboMenuItem. After the edit
        // item starts CreateNewNoteActivity, the viewer is opened again for the remaining items.
        Uri report = note("Report", null);
        ViewNotePagerActivity viewer = open(0);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_note_edit));
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CreateNewNoteActivity.class.getName(), edit.getComponent().getClassName());

        viewer = open(0);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_note_move_notebook));
        // Item 1 of the notebook list moves the note, and the info dialog's first line then ends
        // with Study.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_note_info));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString().endsWith("Study"));

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_note_export));
        // Export choice 1 produces a PDF. The test waits until the latest toast says a .pdf was
        // exported.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains(".pdf was exported"));

        // No password is saved in this test, and the lock item starts PasswordSettingsActivity.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_note_lock));
        assertEquals(PasswordSettingsActivity.class.getName(),
                shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_note_delete));
        // Delete asks for confirmation. After the positive button and an idle, a query on the
        // note's URI returns no rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Cursor c = app.getContentResolver().query(report, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
