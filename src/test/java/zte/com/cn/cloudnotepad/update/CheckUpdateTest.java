/*
 * Tests the update check reached from the settings updates entry against a local server run by
 * StandIn, whose URL is passed through the update.url system property. Each test clicks the entry,
 * confirms the first dialog, then waits for the result. The result is a dialog listing a newer
 * version that downloads the served file and hands it to the package installer, a toast for the
 * same version, or a network-error toast when nothing listens. The property is cleared after each
 * test so that one server address does not carry into the next test.
 */
package zte.com.cn.cloudnotepad.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.ui.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
    private SettingsActivity settings;
    private File apk;

    @Before
    public void setUp() throws Exception {
        // A 5000-byte zero-filled file is served as the update package. Its length is checked
        // after the download to show the whole body arrived.
        apk = File.createTempFile("notes", ".apk");
        Files.write(apk.toPath(), new byte[5000]);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("update.url");
    }

    /**
     * Takes the latest dialog of any kind and casts it to AlertDialog, so any other dialog type
     * would throw here.
     */
    private AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void checkForUpdate(StandIn server) throws Exception {
        System.setProperty("update.url", server == null ? "http://127.0.0.1:9/appupgrade/multiupdate"
                : server.url("/appupgrade/multiupdate"));
        Preference updates = settings.findPreference("updates");
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), updates);
        // The entry's click opens a prompt whose positive button starts the check.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerVersionIsShownDownloadedAndHandedToTheInstaller() throws Exception {
        // The server is built with 2 and 2.0 here, against 1 and 1.0 in the same-version test, and
        // these values yield the newer-version dialog.
        try (StandIn server = new StandIn("UpdateServer", "2", "2.0", apk.getPath())) {
            checkForUpdate(server);
            // Waits until the latest dialog has a list with two items: the new-version line and
            // the version description.
            StandIn.waitFor(() -> latest() != null && latest().getListView() != null
                    && latest().getListView().getCount() == 2);
            ListView items = latest().getListView();
            assertEquals("New version: 2.0", items.getAdapter().getItem(0).toString());
            assertTrue(items.getAdapter().getItem(1).toString().contains("Version 2.0"));
            latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Confirming starts the download. The test waits until the install intent has been
            // queued.
            StandIn.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
            Intent install = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file is expected under the save path's download folder, named with the version.
            // getSavePath is concatenated without a separator, so the test relies on it ending
            // with one.
            File downloaded = new File(NoteApp.getInstance().getSavePath() + "download/ZteNote_2.0.apk");
            assertEquals(5000, downloaded.length());
            assertEquals(downloaded.getAbsolutePath(), install.getData().getPath());
            // Reading through the content resolver shows that the data URI opens to the same 5000
            // bytes.
            assertEquals(5000, RuntimeEnvironment.getApplication().getContentResolver()
                    .openInputStream(install.getData()).readAllBytes().length);
        }
    }

    @Test
    public void sameVersionIsReportedUpToDate() throws Exception {
        try (StandIn server = new StandIn("UpdateServer", "1", "1.0", apk.getPath())) {
            checkForUpdate(server);
            StandIn.waitFor(() -> "This is the latest version".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void serverDownIsANetworkError() throws Exception {
        checkForUpdate(null);
        StandIn.waitFor(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
    }
}
