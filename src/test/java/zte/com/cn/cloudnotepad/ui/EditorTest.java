/*
 * Runs CreateNewNoteActivity end to end under Robolectric. Each test opens an editor from an
 * Intent, fills the title and the first text block, works its buttons, menus, dialogs and shadowed
 * system services, then saves and reads back the notes or resource table through the content
 * resolver. openEditor, write, save and findChild are static and package-visible, so other tests
 * in the package can call them. column reads only the first row of the notes table, so a test that
 * saves more than once relies on that row being the note it checks. Activities started for a
 * result are answered by receiveResult with the intents a camera, gallery, filer or recorder would
 * give.
 */
package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.data.DataSchema;
import zte.com.cn.cloudnotepad.data.NotepadProviderTest;
import zte.com.cn.cloudnotepad.filer.FilerActivity;
import zte.com.cn.cloudnotepad.skitch.view.DoodleView;
import zte.com.cn.cloudnotepad.skitch.view.MyImageView;
import zte.com.cn.cloudnotepad.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * Its content resolver reaches the provider the editor saves into, which the assertions then
     * query.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    static CreateNewNoteActivity openEditor(Intent intent) {
        // setup runs the activity through create, start and resume, and the idle then runs work
        // those steps posted to the main looper.
        CreateNewNoteActivity editor = Robolectric.buildActivity(CreateNewNoteActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    static void write(CreateNewNoteActivity editor, String title, String text) {
        ((EditText) editor.findViewById(R.id.title_EditText)).setText(title);
        LinearLayout blocks = editor.findViewById(R.id.new_note_res_layout);
        ((EditText) blocks.getChildAt(0)).setText(text);
    }

    static void save(CreateNewNoteActivity editor) throws Exception {
        // Saving is a click on the action view, and the condition handed to StandIn.waitFor is
        // that the editor is finishing.
        editor.findViewById(R.id.action_save).performClick();
        StandIn.waitFor(editor::isFinishing);
    }

    private Cursor notes() {
        // No projection, selection or order is given; the cursor is moved to its first row and the
        // caller must close it.
        Cursor c = app.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private String column(String name) {
        Cursor c = notes();
        // With no rows the result is null, which is how the empty-note case is told apart;
        // otherwise it is the named column of the first row, read as a string.
        String value = c.getCount() == 0 ? null : c.getString(c.getColumnIndex(name));
        c.close();
        return value;
    }

    private Intent newNote() {
        // With no "id" extra this opens a new note; the tests add "id" to open a saved one.
        return new Intent(app, CreateNewNoteActivity.class);
    }

    @Test
    public void aWrittenNoteIsSavedInTheCurrentNotebook() throws Exception {
        CreateNewNoteActivity editor = openEditor(newNote());
        write(editor, "Plans", "Visit the museum");
        save(editor);
        assertEquals("Plans", column("title"));
        // The test never picks a notebook, so "Work" is the value a new note gets.
        assertEquals("Work", column("notebook"));
        // contains is used because the content column holds more than the text, as the JSON
        // parsing in the recording test shows.
        assertTrue(column("content").contains("Visit the museum"));
    }

    @Test
    public void cancelDiscardsBackAsksEmptyIsNotSavedAndAnEditIsSaved() throws Exception {
        CreateNewNoteActivity cancelled = openEditor(newNote());
        write(cancelled, "Draft", "text");
        cancelled.findViewById(R.id.action_cancel).performClick();
        // Cancel finishes the editor, and the next check relies on it having saved nothing.
        assertTrue(cancelled.isFinishing());

        CreateNewNoteActivity empty = openEditor(newNote());
        save(empty);
        // Saving an empty note leaves the table empty, so column returns null.
        assertEquals(null, column("title"));

        CreateNewNoteActivity back = openEditor(newNote());
        write(back, "Letter", "Dear Ann");
        back.onBackPressed();
        // Back with unsaved changes asks first, and its positive button saves.
        assertEquals("Save the changes to this note?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        StandIn.waitFor(back::isFinishing);
        assertEquals("Letter", column("title"));

        // The id is read from the first row, which is "Letter" because the empty save stored
        // nothing.
        Uri note = ContentUris.withAppendedId(DataSchema.NotesTable.NOTES_CONTENT_URI, Integer.parseInt(column("_id")));
        // parseId returns a long, so it is cast to int for the "id" extra.
        CreateNewNoteActivity edit = openEditor(newNote().putExtra("id", (int) ContentUris.parseId(note)));
        // The title field shows the stored title, proving the saved note was loaded.
        assertEquals("Letter", ((EditText) edit.findViewById(R.id.title_EditText)).getText().toString());
        write(edit, "Letter to Ann", "Dear Ann, hello");
        save(edit);
        // The first row now carries the new title and text, so the edit went to the loaded note's
        // row.
        assertEquals("Letter to Ann", column("title"));
        assertTrue(column("content").contains("hello"));
    }

    private static File picture(File file) throws Exception {
        // mkdirs creates the folders the test path needs before the stream opens.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A 40x30 bitmap filled with one opaque colour is written as JPEG at quality 90.
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private int resources() {
        Cursor c = app.getContentResolver().query(DataSchema.ResourceTable.RESOURCE_CONTENT_URI, null, null, null, null);
        // Counts every row in the resource table; the cursor is closed before returning.
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    @Config(qualifiers = "de-rDE") // file sizes are written with a decimal comma
    public void picturesFromTheGalleryAndTheCameraEnterTheNote() throws Exception {
        CreateNewNoteActivity editor = openEditor(newNote());
        write(editor, "Holiday", "Photos");
        LinearLayout blocks = editor.findViewById(R.id.new_note_res_layout);
        // The block count before the gallery pick, so the wait below can spot a new block.
        int before = blocks.getChildCount();

        editor.findViewById(R.id.note_add_gallery).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picture goes into a DCIM folder beside the app's external files folder, and its file
        // Uri is returned as the pick result.
        File chosen = picture(new File(app.getExternalFilesDir(null).getParentFile(), "DCIM/beach.jpg"));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The new block shows up asynchronously, so the test waits for the child count to grow.
        StandIn.waitFor(() -> blocks.getChildCount() > before);

        editor.findViewById(R.id.note_add_camera).performClick();
        // If the camera button first shows a dialog, its positive button is pressed and the looper
        // idled before the test looks for the camera intent.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The editor hands the camera a content Uri; the test writes the shot through that Uri and
        // answers with null data, so the editor must read the picture from the Uri it supplied.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        int withGallery = blocks.getChildCount();
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        StandIn.waitFor(() -> blocks.getChildCount() > withGallery);

        save(editor);
        // One gallery and one camera picture give two resource rows and two .jpg files in the
        // resource storage path.
        assertEquals(2, resources());
        assertEquals(2, new File(FileUtils.getResourceStoragePath()).list((d, n) -> n.endsWith(".jpg")).length);
        assertTrue(column("content").contains("\"picture\""));
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        // One timestamp for every event; five MOVEs are evenly spaced, so (50, 50) to (300, 200)
        // steps through (100, 80), (150, 110) and so on.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static void layout(Activity activity) {
        // Measuring the decor view at exactly 480x800 gives views revealed by a click a size, so
        // touches and size checks on them work.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    @Test
    public void aDoodleAndHandwritingEnterTheNoteAndTheDoodleOpensAgain() throws Exception {
        CreateNewNoteActivity editor = openEditor(newNote());
        write(editor, "Sketches", "Drawings");
        LinearLayout blocks = editor.findViewById(R.id.new_note_res_layout);
        int before = blocks.getChildCount();

        editor.findViewById(R.id.note_add_doodle).performClick();
        // The doodle layout has only just been shown, so it needs a layout pass before the canvas
        // can take touches.
        layout(editor);
        DoodleView canvas = editor.findViewById(R.id.new_note_canvas);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.new_note_doodle_layout).getVisibility());
        // This drag uses whatever input type the canvas has by default; the rectangle comes next.
        drag(canvas, 50, 50, 300, 200);
        canvas.setInputType(DoodleView.InputType.RECT.getValue());
        drag(canvas, 100, 250, 300, 350);
        // The undo removes the rectangle and leaves one step, the first drag.
        editor.findViewById(R.id.doodle_undo).performClick();
        assertEquals(1, canvas.getUndoCount());
        // Save with the doodle layout showing puts the doodle into the note as a new block.
        editor.findViewById(R.id.action_save).performClick();
        StandIn.waitFor(() -> blocks.getChildCount() > before);
        int withDoodle = blocks.getChildCount();
        // The test hides the doodle layout itself before tapping the saved doodle.
        editor.findViewById(R.id.new_note_doodle_layout).setVisibility(View.GONE);
        View doodle = null;
        // The loop keeps the last MyImageView among the blocks, which is the doodle just added.
        for (int i = 0; i < blocks.getChildCount(); i++) {
            if (blocks.getChildAt(i) instanceof MyImageView) {
                doodle = blocks.getChildAt(i);
            }
        }
        doodle.performClick();
        View edited = doodle;
        assertEquals("a tap on the doodle edits it again", View.VISIBLE,
                editor.findViewById(R.id.new_note_doodle_layout).getVisibility());
        // The reopened canvas still has its one undo step, so the doodle's history came back with
        // it.
        assertEquals(1, canvas.getUndoCount());
        editor.findViewById(R.id.action_save).performClick();
        // Saving an edited doodle swaps its block: the layout hides, the old view leaves the
        // blocks and the count stays the same.
        StandIn.waitFor(() -> editor.findViewById(R.id.new_note_doodle_layout).getVisibility() != View.VISIBLE
                && blocks.indexOfChild(edited) < 0 && blocks.getChildCount() == withDoodle);

        editor.findViewById(R.id.note_add_handwrite).performClick();
        ShadowLooper.idleMainLooper();
        View writer = editor.findViewById(R.id.new_note_wv_layout);
        drag(writer, 100, 100, 300, 300);
        // As in HandwriteTest, one second of looper time turns the stroke into a glyph.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A blank, a return and a delete follow the glyph before the handwriting is saved as a
        // block.
        editor.findViewById(R.id.handwrite_blank).performClick();
        editor.findViewById(R.id.handwrite_return).performClick();
        editor.findViewById(R.id.handwrite_delete).performClick();
        editor.findViewById(R.id.action_save).performClick();
        StandIn.waitFor(() -> blocks.getChildCount() > withDoodle);

        save(editor);
        String content = column("content");
        assertTrue(content, content.contains("\"doodle\"") && content.contains("\"handwrite\""));
        // Two resources, one for the doodle and one for the handwriting, so editing the doodle
        // added no resource row.
        assertEquals(2, resources());
    }

    private static void insertMenu(CreateNewNoteActivity editor, int item) {
        // The insert button shows a PopupMenu, and the item is picked by calling its click
        // listener directly with the item found by id.
        editor.findViewById(R.id.note_insert).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static void acceptPrompt() {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) prompt.findViewById(R.id.prompt_checkbox)).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRecordingIsAddedAndPlaysInTheViewer() throws Exception {
        CreateNewNoteActivity editor = openEditor(newNote());
        write(editor, "Meeting", "Minutes");
        // The first choice brings up the prompt, and the second, after acceptPrompt, opens the
        // recorder layout.
        insertMenu(editor, R.id.note_add_record);
        acceptPrompt();
        insertMenu(editor, R.id.note_add_record);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.new_note_soundrecorder_layout).getVisibility());
        // Stopping ends the recording so that saving stores it as a block.
        editor.findViewById(R.id.soundrecorder_stop).performClick();
        save(editor);
        String content = column("content");
        assertTrue(content, content.contains("\"record\""));

        // The viewer is opened at position 0, the only note in the table.
        ViewNotePagerActivity viewer = Robolectric.buildActivity(ViewNotePagerActivity.class,
                new Intent(app, ViewNotePagerActivity.class).putExtra("position", 0)).setup().get();
        ShadowLooper.idleMainLooper();
        View icon = viewer.findViewById(R.id.recorder_icon);
        // The record's file name is element 1 of the content array, after the first text block;
        // registering it with a 3000 ms duration and no prepare delay lets the shadow player play
        // it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(FileUtils.getResourceStoragePath()
                        + new org.json.JSONArray(content).getJSONObject(1).getString("content")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        icon.performClick();
        ShadowLooper.idleMainLooper();
        // A nonzero play state means playback started from the icon tap.
        assertTrue(viewer.mSoundRecordView.getPlayState() != 0);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.recorder_play_layout).getVisibility());
    }

    @Test
    public void recognisedSpeechIsInsertedIntoTheNote() throws Exception {
        // This action opens the editor with speech recognition running; the test answers through
        // the latest recognizer's shadow.
        CreateNewNoteActivity editor = openEditor(newNote().setAction("talletia.com.cn.cloudnotepad.CREATE_RECORD_TO_TEXT"));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("buy milk and bread")));
        shadowOf(recognizer).triggerOnResults(results);
        ShadowLooper.idleMainLooper();
        // The recognised text lands in the first block, which write then sets again alongside a
        // title.
        write(editor, "Shopping", ((EditText) ((LinearLayout) editor.findViewById(R.id.new_note_res_layout))
                .getChildAt(0)).getText().toString());
        save(editor);
        assertTrue(column("content").contains("buy milk and bread"));

        // a note with a location, where no block has the focus
        Uri located = ContentUris.withAppendedId(DataSchema.NotesTable.NOTES_CONTENT_URI, Integer.parseInt(column("_id")));
        // A location is given to the saved note straight through the provider: an address and a
        // map file name.
        ContentValues place = new ContentValues();
        place.put("address", "Harbour");
        place.put("map", "harbour.png");
        app.getContentResolver().update(located, place, null, null);
        // The note is reopened by id, so the editor loads the note with its location.
        CreateNewNoteActivity edit = openEditor(newNote().putExtra("id", Integer.parseInt(column("_id"))));
        // The record button starts recognition again, and the same bundle is reused with a new
        // result list.
        edit.findViewById(R.id.note_add_record).performClick();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("and eggs")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        ShadowLooper.idleMainLooper();
        LinearLayout blocks = edit.findViewById(R.id.new_note_res_layout);
        // The block that received "and eggs" is found by its text and edited afterwards.
        for (int i = 0; i < blocks.getChildCount(); i++) {
            if (blocks.getChildAt(i) instanceof EditText && "and eggs".equals(((EditText) blocks.getChildAt(i)).getText().toString())) {
                ((EditText) blocks.getChildAt(i)).setText("and eggs and tea"); // edited after it came in
            }
        }
        save(edit);
        // The saved content holds the edited text, not the text as it came from recognition.
        assertTrue(column("content"), column("content").contains("and eggs and tea"));
    }

    private static void objectMenu(LinearLayout blocks, int block, int item) {
        // A long click opens the block's object menu as a ListPopupWindow, and item is its
        // position in that list.
        blocks.getChildAt(block).performLongClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(item);
        ShadowLooper.idleMainLooper();
    }

    private static int blockOf(LinearLayout blocks, int id) {
        for (int i = 0; i < blocks.getChildCount(); i++) {
            // Returns the index of the first block holding a view with that id, or -1 if none
            // does.
            if (blocks.getChildAt(i).findViewById(id) != null) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aFileIsAttachedThroughTheFilerOpenedRenamedAndDeleted() throws Exception {
        File report = new File(Environment.getExternalStorageDirectory(), "Download/report.txt");
        report.getParentFile().mkdirs();
        // The attachment is a small text file in the Download folder of external storage.
        Files.write(report.toPath(), "quarterly figures".getBytes());
        // With activity checking on, a started intent that no activity resolves fails, which sends
        // the editor to the intent the test picks up below.
        shadowOf(app).checkActivities(true);
        CreateNewNoteActivity editor = openEditor(newNote());
        write(editor, "Work", "See the attachment");
        insertMenu(editor, R.id.note_add_file);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The editor asks for a result with this action, which the filer handles.
        assertEquals("the filer app is not installed", "cloudnotepad.getattach", pick.getAction());
        // Taking the next plain started intent clears it, so later only the ACTION_VIEW from the
        // file tap is found.
        shadowOf(editor).getNextStartedActivity();
        shadowOf(app).checkActivities(false);

        // The filer is built from the very pick intent, so it sees the same action and extras.
        FilerActivity filer =
                Robolectric.buildActivity(FilerActivity.class, pick).setup().get();
        ListView files = filer.getListView();
        // Unspecified measure and a 2000 px tall layout let the list bind every row; laying out
        // again after opening Download binds that folder's rows.
        files.measure(0, 0);
        files.layout(0, 0, 480, 2000);
        shadowOf(files).clickFirstItemContainingText("Download");
        files.layout(0, 0, 480, 2000);
        shadowOf(files).clickFirstItemContainingText("report.txt");
        // Picking a file finishes the filer with a result intent, which is handed back to the
        // editor.
        assertTrue(filer.isFinishing());
        LinearLayout blocks = editor.findViewById(R.id.new_note_res_layout);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(filer).getResultIntent());
        StandIn.waitFor(() -> blockOf(blocks, R.id.file_name) >= 0);
        int block = blockOf(blocks, R.id.file_name);
        assertEquals("report.txt", ((TextView) blocks.getChildAt(block).findViewById(R.id.file_name)).getText().toString());

        // A tap on the file block opens it with ACTION_VIEW, and the Uri it passes reads back the
        // file's text.
        blocks.getChildAt(block).performClick();
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("quarterly figures", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()));

        // Object menu item 0 renames: the dialog's custom view holds an EditText as its first
        // child.
        objectMenu(blocks, block, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) ((ViewGroup) rename.getWindow().getDecorView()
                .findViewById(android.R.id.custom)).getChildAt(0);
        field.setText("figures.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("figures.txt", ((TextView) blocks.getChildAt(block).findViewById(R.id.file_name)).getText().toString());

        // Item 2 asks for confirmation, and after accepting the file block is gone.
        objectMenu(blocks, block, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, blockOf(blocks, R.id.file_name));
    }

    @Test
    public void aReminderIsPickedAndItsAlarmSet() throws Exception {
        CreateNewNoteActivity editor = openEditor(newNote());
        write(editor, "Dentist", "Bring the card");
        Calendar when = pickReminder(editor);
        save(editor);
        // pickReminder's calendar keeps the current time of day, so hour, minute, second and
        // millisecond are set here to match the 9:30 chosen in the dialog.
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        // The reminder column stores epoch milliseconds as a string.
        assertEquals(String.valueOf(when.getTimeInMillis()), column("reminder"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's trigger time and the receiver named in its pending intent show the reminder
        // was scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(when.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aPickedReminderIsRemovedByItsDeleteControl() throws Exception {
        CreateNewNoteActivity editor = openEditor(newNote());
        write(editor, "Call the plumber", "Tap dripping");
        pickReminder(editor);
        // Layout gives the delete control a size, which the next assertion needs.
        layout(editor);
        View delete = editor.findViewById(R.id.reminder_delete);
        assertTrue(delete.getWidth() > 0 && delete.getHeight() > 0);
        delete.performClick();
        assertEquals("Add reminder", ((TextView) editor.findViewById(R.id.reminder_add_text)).getText().toString());
        save(editor);
        // After the reminder is deleted, "0" is stored.
        assertEquals("0", column("reminder"));
    }

    private static Calendar pickReminder(CreateNewNoteActivity editor) {
        editor.findViewById(R.id.reminder_add).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker date = findChild(picker.getWindow().getDecorView(), DatePicker.class);
        TimePicker time = findChild(picker.getWindow().getDecorView(), TimePicker.class);
        Calendar when = Calendar.getInstance();
        // Two days ahead, so the reminder falls in the future whatever time the test runs.
        when.add(Calendar.DAY_OF_YEAR, 2);
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        time.setHour(9);
        time.setMinute(30);
        // Accepting the dialog sets the reminder; the returned calendar has only its date set to
        // match.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return when;
    }

    static <T> T findChild(View view, Class<T> type) {
        // A depth-first search in pre-order that returns the first view of the type, the root
        // included, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findChild(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void skinNotebookVideoAndLocationFromTheInsertMenu() throws Exception {
        CreateNewNoteActivity editor = openEditor(newNote());
        write(editor, "Trip", "Packing list");
        insertMenu(editor, R.id.note_add_skin);
        // The first LinearLayout in the skin dialog holds the wallpaper choices.
        findChild(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), LinearLayout.class)
                .findViewById(R.id.wallpaper_3).performClick();
        insertMenu(editor, R.id.note_add_move);
        // Item 1 of the move dialog is the notebook the note ends up in, "Study" below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();

        editor.findViewById(R.id.note_insert).performClick();
        // The location item stays in the menu but is hidden.
        assertFalse("no location app is installed", ShadowPopupMenu.getLatestPopupMenu()
                .getMenu().findItem(R.id.note_add_location).isVisible());

        insertMenu(editor, R.id.note_add_video);
        acceptPrompt();
        // As with the recording, the second video choice after the prompt starts the capture
        // intent.
        insertMenu(editor, R.id.note_add_video);
        Intent video = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        // A short byte sequence is written to the capture Uri so that a file exists when the
        // result comes back with null data.
        try (OutputStream out = app.getContentResolver().openOutputStream(
                (Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        }
        LinearLayout blocks = editor.findViewById(R.id.new_note_res_layout);
        int before = blocks.getChildCount();
        shadowOf(editor).receiveResult(video, Activity.RESULT_OK, null);
        StandIn.waitFor(() -> blocks.getChildCount() > before);
        save(editor);
        assertEquals("3", column("wallpaper"));
        assertEquals("Study", column("notebook"));
        assertTrue(column("content").contains("\"video\""));
    }
}
