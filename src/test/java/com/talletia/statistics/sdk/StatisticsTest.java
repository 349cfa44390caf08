/*
 * Robolectric tests for statistics and the first-run and about screens. The main test records
 * launches and events and checks the stored JSON. It then uploads with no server, with a running
 * test server and with a closed one, checking which records remain each time. Two smaller tests
 * check that the consent checkbox toggles the isAccept preference and that the about page closes
 * on its OK button.
 */
package com.talletia.statistics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talletia.statistics.sdk.offline.ActionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.ui.FirstEnterHelpActivity;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // the SDK keeps the first application it sees; each test has a new one
        Field context = ActionManager.class.getDeclaredField("appContext");
        context.setAccessible(true);
        // Setting the private static field back to null by reflection makes ActionManager pick up
        // this test's application.
        context.set(null, null);
    }

    @After
    public void tearDown() {
        // The server URL is a JVM-wide system property, so it is cleared after each test.
        System.clearProperty("statistics.url");
    }

    private SharedPreferences records() {
        return app.getSharedPreferences("STATISTICS", Context.MODE_PRIVATE);
    }

    private Boolean upload() throws Exception {
        // Null means the callback has not run yet. The wait ends once the upload thread reports
        // true or false.
        AtomicReference<Boolean> result = new AtomicReference<>();
        ZTEStatistics.sendCollectionInfo(result::set);
        StandIn.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void launchesAndEventsAreKeptAndUploaded() throws Exception {
        ZTEStatistics.init(app);
        ZTEStatistics.increaseUseTimes();
        ZTEStatistics.increaseUseTimes();
        ZTEStatistics.onEvent(app, "id", "Function", "4");
        ZTEStatistics.onEvent(app, "id", "Use", "5");
        // Two launches in a row leave a count of 1, while two events give a count of 2 and a
        // second Events entry of [id, Use, 5].
        assertEquals("a second launch within the interval is not counted", "1",
                new JSONObject(records().getString("launch", null)).getString("count"));
        JSONObject event = new JSONObject(records().getString("event", null));
        assertEquals("2", event.getString("count"));
        assertEquals("Use", event.getJSONArray("Events").getJSONArray(1).getString(1));

        // With statistics.url unset, the upload returns false before any request is made.
        assertFalse("no server is set", upload());
        File kept = File.createTempFile("statistics", ".txt");
        try (StandIn server = new StandIn("StatisticsServer", kept.getPath())) {
            System.setProperty("statistics.url", server.url("/statistics"));
            assertTrue(upload());
        }
        List<String> lines = Files.readAllLines(kept.toPath());
        // kept is handed to the test server. After the upload, the test expects two lines in it,
        // with the Function event somewhere in the text.
        assertEquals(2, lines.size());
        assertTrue(String.join("", lines).contains("\"Function\""));
        assertFalse("accepted records are deleted", records().contains("event"));
        ZTEStatistics.onEvent(app, "id", "Edit", "1");
        // The server was closed by try-with-resources, so this upload fails and the new event must
        // stay stored.
        assertFalse("the server is down", upload());
        assertTrue("records stay until accepted", records().contains("event"));
    }

    @Test
    public void firstRunScreenRecordsConsent() {
        FirstEnterHelpActivity guide = Robolectric.buildActivity(FirstEnterHelpActivity.class).setup().get();
        ((ViewPager) guide.findViewById(R.id.help_pager)).setCurrentItem(3);
        View checkbox = guide.findViewById(R.id.select_checkbox);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        checkbox.performClick();
        assertEquals(false, prefs.getBoolean("isAccept", true));
        checkbox.performClick();
        assertEquals(true, prefs.getBoolean("isAccept", false));
    }

    @Test
    public void aboutPageOpensAndOkClosesIt() {
        ViewActivity about = Robolectric.buildActivity(ViewActivity.class,
                new Intent(app, ViewActivity.class).putExtra("module", "ABOUT")).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.zte_about_version)).getText().length() > 0);
        about.findViewById(R.id.zte_about_ok).performClick();
        assertTrue(about.isFinishing());
    }
}
