package zte.com.cn.cloudnotepad.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.Preference;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.zx.AuthComp.AccountService;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.data.DataSchema;
import zte.com.cn.cloudnotepad.data.NotepadProviderTest;
import zte.com.cn.cloudnotepad.ui.BackupRestoreActivity;
import zte.com.cn.cloudnotepad.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fresh per test; backups are looked for below it under disk/apps.
     */
    private File disk;

    @Before
    public void setUp() throws Exception {
        disk = Files.createTempDirectory("pcs").toFile();
        // The app side uses pcs.root as the cloud store's root. tearDown clears it so later tests
        // do not inherit it.
        System.setProperty("pcs.root", disk.getPath());
        StandIn.installAccountService(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Default network for every test is connected, available Wi-Fi; the no-network test
        // overrides both mobile and Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        System.clearProperty("pcs.root");
        // Only the token test sets pcs.token.lifetime, but clearing it here keeps a failure there
        // from leaking a zero lifetime into other tests.
        System.clearProperty("pcs.token.lifetime");
    }

    private BackupRestoreActivity openScreen() throws Exception {
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        // The screen is usable only once the latest alert dialog's positive button is clicked and
        // the backup message shows some text, which waitFor polls for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> ((TextView) screen.findViewById(R.id.backup_message)).getText().length() > 0);
        return screen;
    }

    private void click(BackupRestoreActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        // Calls onPreferenceTreeClick directly with the screen's root, as a tap on that preference
        // would, without laying out the list.
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), preference);
    }

    private int count(String where) {
        // where is raw SQL passed to the provider, and null counts every note. Several tests call
        // count(null) only to touch the provider before signing in.
        Cursor c = app.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Turns a notes database into the version-2 schema's form, with a note whose content is empty. */
    private static void toVersion2WithoutContent(File db) {
        SQLiteDatabase old = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Emptying every note's content and stamping version 2 gives the file an older schema's
        // form. This drives both the stay-where-they-are case and the failed restore.
        old.execSQL("UPDATE notes SET content = NULL");
        old.setVersion(2);
        old.close();
    }

    @Test
    public void signInTakesTheSignedOutNotesIntoTheAccount() throws Exception {
        NotepadProviderTest.insertNote(app.getContentResolver(), "Written signed out", "Work");
        BackupRestoreActivity screen = openScreen();
        click(screen, "account");
        // Pressing account while signed out only launches an activity with the LOGIN action; the
        // test then signs in directly through AccountService.
        assertEquals("org.zx.AuthComp.LOGIN", shadowOf(screen).getNextStartedActivity().getAction());

        AccountService.signIn(app, "42", "ann@example.com", "13800000000");
        // Reopening after sign-in is what moves the notes: the account row shows the phone number,
        // a per-account notepad_42.db exists for user id 42, and the signed-out note is found
        // through the provider.
        screen = openScreen();
        assertEquals("13800000000", screen.findPreference("account").getTitle().toString());
        assertTrue(app.getDatabasePath("notepad_42.db").exists());
        assertEquals(1, count("title = 'Written signed out'"));
    }

    @Test
    public void signedOutNotesThatCannotBeReadStayWhereTheyAre() throws Exception {
        NotepadProviderTest.insertNote(app.getContentResolver(), "Written signed out", "Work");
        // notepad.db is the signed-out database. Changing it before sign-in means opening the
        // screen cannot take its note, and the row must still be in that file afterwards.
        toVersion2WithoutContent(app.getDatabasePath("notepad.db"));
        AccountService.signIn(app, "42", "ann@example.com", "13800000000");
        openScreen();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("notepad.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = old.rawQuery("SELECT * FROM notes WHERE title = 'Written signed out'", null);
        assertEquals(1, c.getCount());
        c.close();
        old.close();
    }

    @Test
    public void withoutAMobileRadioOrWifiBackupSaysThereIsNoNetwork() throws Exception {
        count(null);
        AccountService.signIn(app, "42", "ann@example.com", "13800000000");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile info is removed and Wi-Fi is marked disconnected, so pressing backup shows a
        // dialog saying there is no network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        BackupRestoreActivity screen = openScreen();
        click(screen, "backup");
        assertEquals("No network connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backupThenRestoreBringsBackLockedNotesRemindersAndFiles() throws Exception {
        count(null); // the notes list was shown before the settings
        AccountService.signIn(app, "42", "ann@example.com", "13800000000");
        BackupRestoreActivity screen = openScreen();
        assertEquals("Never backed up", ((TextView) screen.findViewById(R.id.backup_message)).getText().toString());
        // The note is marked with password 1 and a reminder value, and both must come back
        // unchanged after restore.
        Uri locked = NotepadProviderTest.insertNote(app.getContentResolver(), "Diary", "Work");
        ContentValues values = new ContentValues();
        values.put("password", 1);
        values.put("reminder", 4102444800000L);
        app.getContentResolver().update(locked, values, null, null);
        // A three-byte file in the resource folder, plus a resource row tied to the note, shows
        // whether attachments are backed up and restored.
        File picture = new File(FileUtils.getResourceStoragePath(), "cat.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
        ContentValues resource = new ContentValues();
        resource.put("hash", "cat");
        resource.put("name", "cat.jpg");
        resource.put("note_id", ContentUris.parseId(locked));
        app.getContentResolver().insert(DataSchema.ResourceTable.RESOURCE_CONTENT_URI, resource);

        click(screen, "backup");
        StandIn.waitFor(() -> "Backup complete".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((TextView) screen.findViewById(R.id.backup_message)).getText().toString().startsWith("Last backup: "));
        File[] backups = new File(disk, "disk/apps/zte/我的笔记").listFiles();
        assertEquals(1, backups.length);
        assertTrue(new File(backups[0], "notepad_42.db").exists());
        assertTrue(new File(backups[0], "Resource/cat.jpg").exists());

        // Deleting the note and its file and adding a new local note shows that restore brings
        // back lost data while keeping notes made after the backup.
        app.getContentResolver().delete(locked, null, null);
        picture.delete();
        NotepadProviderTest.insertNote(app.getContentResolver(), "Kept locally", "Work");
        click(screen, "restore");
        StandIn.waitFor(() -> "Restore complete".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, count("title = 'Kept locally'"));
        assertEquals(1, count("title = 'Diary' AND password = 1 AND reminder = 4102444800000"));
        assertTrue(picture.exists());

        // Giving the backed-up database the version-2 form makes the next restore report failure,
        // and the Diary note deleted just before must still be absent afterwards.
        toVersion2WithoutContent(new File(backups[0], "notepad_42.db"));
        app.getContentResolver().delete(DataSchema.NotesTable.NOTES_CONTENT_URI, "title = 'Diary'", null);
        click(screen, "restore");
        StandIn.waitFor(() -> "Restore failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count("title = 'Diary'"));
    }

    @Test
    public void anExpiredTokenIsRenewed() throws Exception {
        count(null);
        AccountService.signIn(app, "42", "ann@example.com", "13800000000");
        NotepadProviderTest.insertNote(app.getContentResolver(), "Memo", "Work");
        // A zero lifetime makes the first backup end with either failure message. Raising it to
        // 3600 lets the next backup get a valid token and complete.
        System.setProperty("pcs.token.lifetime", "0");
        BackupRestoreActivity screen = openScreen();
        click(screen, "backup");
        StandIn.waitFor(() -> "Backup failed".equals(ShadowToast.getTextOfLatestToast())
                || "The cloud authorization has expired, please sign in again".equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("pcs.token.lifetime", "3600");
        click(screen, "backup");
        StandIn.waitFor(() -> "Backup complete".equals(ShadowToast.getTextOfLatestToast()));
    }
}
