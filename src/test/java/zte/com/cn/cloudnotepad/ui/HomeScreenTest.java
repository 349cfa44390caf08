package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.data.NotepadProviderTest;
import zte.com.cn.cloudnotepad.data.UserData;
import zte.com.cn.cloudnotepad.ui.widget.StaggeredGridView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() {
        HomeActivity.mNotebook = null;
    }

    private Uri note(String title, String notebook) {
        return NotepadProviderTest.insertNote(app.getContentResolver(), title, notebook);
    }

    private void lock(Uri note) {
        ContentValues values = new ContentValues();
        values.put("password", 1);
        app.getContentResolver().update(note, values, null, null);
    }

    private void open() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    private StaggeredGridView grid() {
        return home.findViewById(R.id.notes_staggeredgridview);
    }

    private String card(int position, int id) {
        TextView text = grid().getChildAt(position).findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private ListView drawer() {
        ListView list = home.findViewById(R.id.notebook_listview);
        list.measure(0, 0);
        list.layout(0, 0, 300, 2000);
        return list;
    }

    private String drawerRow(int position) {
        View row = drawer().getChildAt(position);
        return ((TextView) row.findViewById(R.id.notebook_title)).getText() + " "
                + ((TextView) row.findViewById(R.id.notes_number)).getText();
    }

    private void menu(int item) {
        home.onOptionsItemSelected(new RoboMenuItem(item));
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void popup(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static void setPassword(Application app) {
        new UserData(app).savePassword("123456");
    }

    private void enterPassword(String password) {
        ((EditText) dialog().findViewById(R.id.name_edit)).setText(password);
        ok();
    }

    @Test
    public void listShowsCardsWithMarksAndFollowsTheDrawer() {
        note("Essay", "Study");
        Uri diary = note("Diary", "Work");
        lock(diary);
        note("Report", "Work");
        open();
        assertEquals(3, grid().getCount());
        assertEquals("Report", card(0, R.id.note_content_title));
        assertEquals("Report", card(0, R.id.note_content_text));
        assertEquals("a locked note shows no text", null, card(1, R.id.note_content_text));
        assertEquals(1, ((android.view.ViewGroup) grid().getChildAt(1).findViewById(R.id.note_other_content)).getChildCount());

        assertEquals("All notes 3", drawerRow(0));
        assertEquals("Work 2", drawerRow(1));
        drawer().performItemClick(drawer().getChildAt(2), 2, 2);
        assertEquals("Study", ((TextView) home.getActionBar().getCustomView().findViewById(R.id.app_name)).getText().toString());
        assertEquals(1, grid().getCount());

        drawer().performItemClick(drawer().getChildAt(3), 3, 3);
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_hint).getVisibility());

        note("Homework", "Ideas");
        controller.pause().resume();
        assertEquals("the list follows edits made elsewhere", 1, grid().getCount());
    }

    @Test
    public void aLockedNoteOpensAfterItsPassword() {
        setPassword(app);
        lock(note("Diary", "Work"));
        open();
        grid().getChildAt(0).performClick();
        enterPassword("000000");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).peekNextStartedActivity());
        enterPassword("123456");
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewNotePagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("isEnterPassword", false));
    }

    @Test
    public void newNotebookIsNamedCheckedAndBecomesCurrent() {
        open();
        home.findViewById(R.id.new_notebook).performClick();
        EditText name = dialog().findViewById(R.id.alert_input_edittext);
        assertEquals("Notebook 1", name.getText().toString());
        name.setText("");
        ok();
        assertEquals("Please enter a notebook name", ShadowToast.getTextOfLatestToast());
        name.setText("Work");
        ok();
        assertEquals("A notebook with this name exists", ShadowToast.getTextOfLatestToast());
        name.setText("Trips");
        ok();
        ShadowLooper.idleMainLooper();
        assertEquals("Trips", HomeActivity.mNotebook);
        assertEquals("Trips 0", drawerRow(1));
    }
}
