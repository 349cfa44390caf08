/*
 * Exercises the home screen: the note grid, the notebook drawer, the per-note and per-notebook
 * menus, multi-select, search and the options menu. Notes are inserted through
 * NotepadProviderTest.insertNote before the activity opens. Results are checked on the views and
 * by querying the notes table directly. Helpers lay out the drawer so its rows exist, click dialog
 * buttons and then drain the main looper, and call popup listeners directly.
 * HomeActivity.mNotebook is static, so it is cleared before each test so that no notebook is
 * chosen.
 */
package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.data.DataSchema;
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
        // Setting the password column to 1 is how these tests lock a note.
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

    /**
     * Returns the card text, or null when that view is hidden, so a test can tell hidden text
     * apart from empty text.
     */
    private String card(int position, int id) {
        TextView text = grid().getChildAt(position).findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * A ListView creates no row views until it is measured and laid out. The 2000-pixel-tall
     * layout leaves room for every drawer row, and it is redone on each call so the rows reflect
     * the latest data.
     */
    private ListView drawer() {
        ListView list = home.findViewById(R.id.notebook_listview);
        list.measure(0, 0);
        list.layout(0, 0, 300, 2000);
        return list;
    }

    /**
     * Joins a row's title and note count, for example "Work 2".
     */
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

    /**
     * Idling the main looper after the click runs whatever the dialog posted before the test
     * asserts anything.
     */
    private void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Invokes the latest popup's item listener directly with the real MenuItem from its menu.
     */
    private void popup(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Stores the app password that locked notes ask for. Tests that need it call this before
     * opening the screen.
     */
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
        // With no notebook chosen, all three notes show. Card 0 is the note inserted last, and
        // card 1 is the locked Diary.
        assertEquals(3, grid().getCount());
        assertEquals("Report", card(0, R.id.note_content_title));
        assertEquals("Report", card(0, R.id.note_content_text));
        assertEquals("a locked note shows no text", null, card(1, R.id.note_content_text));
        // The locked card keeps exactly one view in its extra-content row.
        assertEquals(1, ((ViewGroup) grid().getChildAt(1).findViewById(R.id.note_other_content)).getChildCount());

        assertEquals("All notes 3", drawerRow(0));
        assertEquals("Work 2", drawerRow(1));
        // Row 2 is Study. Picking it puts Study in the title and filters the grid to its single
        // note.
        drawer().performItemClick(drawer().getChildAt(2), 2, 2);
        assertEquals("Study", ((TextView) home.getActionBar().getCustomView().findViewById(R.id.app_name)).getText().toString());
        assertEquals(1, grid().getCount());

        // Row 3 has no notes yet, so the empty hint shows. The note added next, in Ideas, is
        // counted there after pause and resume, so row 3 is Ideas.
        drawer().performItemClick(drawer().getChildAt(3), 3, 3);
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_hint).getVisibility());

        note("Homework", "Ideas");
        // The pause and resume is what makes the grid pick up the note inserted straight into the
        // provider.
        controller.pause().resume();
        assertEquals("the list follows edits made elsewhere", 1, grid().getCount());
    }

    @Test
    public void aLockedNoteOpensAfterItsPassword() {
        setPassword(app);
        lock(note("Diary", "Work"));
        open();
        // Tapping a locked note asks for the password first. A wrong password starts no activity.
        grid().getChildAt(0).performClick();
        enterPassword("000000");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).peekNextStartedActivity());
        enterPassword("123456");
        // Only after the right password is the viewer started, with isEnterPassword set to true.
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewNotePagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("isEnterPassword", false));
    }

    @Test
    public void newNotebookIsNamedCheckedAndBecomesCurrent() throws Exception {
        open();
        home.findViewById(R.id.new_notebook).performClick();
        EditText name = dialog().findViewById(R.id.alert_input_edittext);
        assertEquals("Notebook 1", name.getText().toString());
        // An empty name and a name already taken each give a toast. The same EditText is then
        // reused for the next try.
        name.setText("");
        ok();
        assertEquals("Please enter a notebook name", ShadowToast.getTextOfLatestToast());
        name.setText("Work");
        ok();
        assertEquals("A notebook with this name exists", ShadowToast.getTextOfLatestToast());
        name.setText("Trips");
        ok();
        // The new notebook shows at drawer row 1 with 0 notes and becomes the current notebook.
        StandIn.waitFor(() -> "Trips 0".equals(drawerRow(1)));
        assertEquals("Trips", HomeActivity.mNotebook);
    }

    @Test
    public void newNotebookOnFullStorageOnlySaysSo() {
        open();
        // Registers the data directory with 1 << 20 blocks, none of them free or available, so the
        // storage check sees a full device.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 0, 0);
        home.findViewById(R.id.new_notebook).performClick();
        assertEquals("The phone storage is full", ShadowToast.getTextOfLatestToast());
        assertEquals(null, dialog());
    }

    /**
     * Calls the drawer's long-click listener directly for the row, which opens the notebook popup
     * menu used below.
     */
    private void longPressDrawer(int position) {
        drawer().getOnItemLongClickListener().onItemLongClick(drawer(), drawer().getChildAt(position), position, position);
    }

    /**
     * Counts notes matching a raw SQL where clause. Passing null counts every note.
     */
    private int count(String where) {
        Cursor c = app.getContentResolver().query(
                DataSchema.NotesTable.NOTES_CONTENT_URI, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void waitForToast(String part) throws Exception {
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains(part));
    }

    @Test
    public void notebooksAreRenamedAndDeletedWithTheirNotes() throws Exception {
        note("Essay", "Study");
        lock(note("Secret", "Ideas"));
        setPassword(app);
        open();
        // Row 2 is Study. Renaming it to School moves its Essay note with it.
        longPressDrawer(2);
        popup(R.id.menu_notebook_rename);
        ((EditText) dialog().findViewById(R.id.alert_input_edittext)).setText("School");
        ok();
        assertEquals(1, count("notebook = 'School'"));

        // Row 3 is Ideas, which holds a locked note, so deleting it asks for the password and then
        // for confirmation. The notes in it are deleted as well.
        longPressDrawer(3);
        popup(R.id.menu_notebook_delete);
        enterPassword("123456");
        ok();
        StandIn.waitFor(() -> count("notebook = 'Ideas'") == 0);
        assertEquals("All notes 1", drawerRow(0));

        // Deleting from the All notes row removes every note.
        longPressDrawer(0);
        popup(R.id.menu_notebook_delete);
        ok();
        StandIn.waitFor(() -> count(null) == 0);
    }

    @Test
    public void aNotebookIsExportedInEachFormat() throws Exception {
        note("Essay", "Study");
        note("Notes", "Study");
        open();
        // Notebook exports go into a subfolder of the export path named after the notebook.
        File folder = new File(NoteApp.getInstance().getExportPath() + "Study/");
        String[] suffixes = { ".jpg", ".pdf", ".rtf" };
        for (int format = 0; format < 3; format++) {
            longPressDrawer(2);
            popup(R.id.menu_notebook_export);
            shadowOf(dialog()).clickOnItem(format);
            waitForToast("2 notes were exported");
            final String suffix = suffixes[format];
            // Each round exports both Study notes in one format, giving one file per note with
            // that suffix.
            assertEquals(2, folder.listFiles((dir, name) -> name.endsWith(suffix)).length);
        }
    }

    @Test
    public void perNoteMenuEditsLocksMovesShowsAndDeletes() throws Exception {
        note("Report", "Work");
        open();
        // Each step begins with a long press on the only card to open its popup menu.
        grid().getChildAt(0).performLongClick();
        popup(R.id.menu_notelist_edit);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateNewNoteActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the note's row id under the extra named id.
        assertTrue(edit.getIntExtra("id", 0) > 0);

        grid().getChildAt(0).performLongClick();
        popup(R.id.menu_notelist_lock);
        assertEquals("locking without a password sets one first", PasswordSettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        grid().getChildAt(0).performLongClick();
        popup(R.id.menu_notelist_move);
        // Item 1 of the move dialog is Study, as the counts confirm. Work is left with 0 notes.
        shadowOf(dialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("notebook = 'Study'"));
        assertEquals("Work 0", drawerRow(1));

        grid().getChildAt(0).performLongClick();
        popup(R.id.menu_notelist_info);
        // The first info line ends with the note's current notebook, which is Study after the
        // move.
        assertTrue(shadowOf(dialog()).getItems()[0].toString().endsWith("Study"));

        grid().getChildAt(0).performLongClick();
        popup(R.id.menu_notelist_export);
        // The format items follow the same order as the single-note export, so index 2 is RTF.
        assertEquals("RTF", shadowOf(dialog()).getItems()[2].toString());
        dialog().dismiss();

        grid().getChildAt(0).performLongClick();
        popup(R.id.menu_notelist_delete);
        // After confirming, both the table and the grid are empty without any wait.
        ok();
        assertEquals(0, count(null));
        assertEquals(0, grid().getCount());
    }

    @Test
    public void multiSelectDeletesAndExportsTheSelection() throws Exception {
        note("One", "Work");
        note("Two", "Work");
        note("Three", "Work");
        open();
        // The export menu item turns on selection mode. With nothing selected, the action only
        // raises a toast.
        menu(R.id.home_menu_export);
        home.findViewById(R.id.multi_select_delete_export).performClick();
        assertEquals("No notes", ShadowToast.getTextOfLatestToast());
        // The select button selects all three cards.
        home.getActionBar().getCustomView().findViewById(R.id.select_button).performClick();
        assertEquals("3 selected", ((TextView) home.getActionBar().getCustomView().findViewById(R.id.select_text)).getText().toString());
        home.findViewById(R.id.multi_select_delete_export).performClick();
        // Picking a format starts the export, and selection mode has ended once the toast appears.
        shadowOf(dialog()).clickOnItem(1);
        waitForToast("3 notes were exported");
        assertFalse(home.mIsSelectedMode);

        menu(R.id.home_menu_delete);
        home.findViewById(R.id.multi_select_delete_export).performClick();
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());
        // Cards are ordered newest first, so cards 0 and 2 are Three and One. Deleting them leaves
        // only Two.
        grid().getChildAt(0).performClick();
        grid().getChildAt(2).performClick();
        assertEquals("2 selected", ((TextView) home.getActionBar().getCustomView().findViewById(R.id.select_text)).getText().toString());
        home.findViewById(R.id.multi_select_delete_export).performClick();
        ok();
        StandIn.waitFor(() -> count(null) == 1);
        assertEquals(1, count("title = 'Two'"));
        home.findViewById(R.id.multi_select_cancel).performClick();
    }

    @Test
    public void searchFindsTitleOrTextInTheCurrentNotebook() throws Exception {
        note("Museum visit", "Work");
        note("Groceries", "Work");
        note("Museum of art", "Study");
        // Set before the screen opens, so the search is limited to Work.
        HomeActivity.mNotebook = "Work";
        open();
        menu(R.id.home_menu_search);
        SearchView search = home.getActionBar().getCustomView().findViewById(R.id.search_view);
        // Submitting the query starts a search intent that carries the query text unchanged.
        search.setQuery("museum", true);
        Intent query = shadowOf(home).getNextStartedActivity();
        assertEquals("museum", query.getStringExtra(SearchManager.QUERY));

        // The search screen is built from that intent with the query changed to Museum. Only one
        // result is counted, because the other Museum note is in Study.
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class,
                query.putExtra(SearchManager.QUERY, "Museum")).setup().get();
        // Results arrive after setup, so the test waits for the adapter to exist.
        StandIn.waitFor(() -> results.mSearchAdapter != null);
        assertEquals("1 results for Museum", results.getActionBar().getTitle().toString());
        StaggeredGridView found = results.findViewById(R.id.search_staggeredgridview);
        found.getChildAt(0).performClick();
        assertEquals(ViewNotePagerActivity.class.getName(),
                shadowOf(results).getNextStartedActivity().getComponent().getClassName());

        // A query with no match shows the empty hint.
        SearchActivity none = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra(SearchManager.QUERY, "zebra")).setup().get();
        StandIn.waitFor(() -> none.mSearchAdapter != null);
        assertEquals(View.VISIBLE, none.findViewById(R.id.search_empty_hint).getVisibility());
    }

    @Test
    public void menuOpensTheEditorAndSettings() {
        open();
        menu(R.id.home_menu_new_note);
        assertEquals(CreateNewNoteActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.home_menu_record);
        assertEquals("talletia.com.cn.cloudnotepad.CREATE_RECORD_TO_TEXT", shadowOf(home).getNextStartedActivity().getAction());
        menu(R.id.home_menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
