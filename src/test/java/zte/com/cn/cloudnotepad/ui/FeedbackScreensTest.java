/*
 * Drives the feedback form and the improvement survey, checking first their validation and then
 * what they send. Before each test a StandIn server is started with the path of a temporary file,
 * and its URL is put in the statistics.url system property before the statistics SDK is
 * initialised. After each test the server is closed and the property cleared. Each test passes
 * once the expected text appears in that file.
 */
package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talletia.statistics.sdk.ZTEStatistics;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File kept;
    private StandIn server;

    @Before
    public void setUp() throws Exception {
        kept = File.createTempFile("statistics", ".txt");
        server = new StandIn("StatisticsServer", kept.getPath());
        System.setProperty("statistics.url", server.url("/statistics"));
        ZTEStatistics.init(app);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        System.clearProperty("statistics.url");
    }

    /**
     * Polls the file until it contains the given text. A read that throws counts as "not yet"
     * instead of failing the test.
     */
    private void waitForRecords(String text) throws Exception {
        StandIn.waitFor(() -> {
            try {
                return new String(Files.readAllBytes(kept.toPath())).contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void feedbackFormCountsChecksAndSends() throws Exception {
        FeedBackActivity form = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        Button send = form.findViewById(R.id.button_send);
        assertFalse(send.isEnabled());
        ((EditText) form.findViewById(R.id.feedback_suggestion)).setText("Please add dark mode");
        // The counter shows how many characters were typed: the 20-character suggestion gives "20
        // characters". Entering any text enables Send.
        assertEquals("20 characters", ((TextView) form.findViewById(R.id.spare_number)).getText().toString());
        assertTrue(send.isEnabled());

        ((EditText) form.findViewById(R.id.feedback_email)).setText("not an address");
        // An invalid address only raises a toast, and the form stays open.
        send.performClick();
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.feedback_email)).setText("ann@example.com");
        send.performClick();
        assertTrue(form.isFinishing());
        waitForRecords("Please add dark mode");
    }

    /**
     * A GridView has no child views until it is measured and laid out, so this forces a layout
     * first. It then clicks the radio button in the cell at index choice.
     */
    private void answer(ImprovementActivity survey, int grid, int choice) {
        GridView view = survey.findViewById(grid);
        view.measure(0, 0);
        view.layout(0, 0, 1000, 200);
        ((RadioButton) view.getChildAt(choice).findViewById(R.id.function_score_radioButton)).performClick();
    }

    @Test
    public void surveyNeedsEveryAnswerAndSendsThemAsEvents() throws Exception {
        ImprovementActivity survey = Robolectric.buildActivity(ImprovementActivity.class).setup().get();
        // Runs the work posted to the main looper during setup before the grids are read.
        ShadowLooper.idleMainLooper();
        answer(survey, R.id.function_gridview, 4);
        answer(survey, R.id.attractive_gridview, 3);
        answer(survey, R.id.use_gridview, 2);
        answer(survey, R.id.edit_gridview, 0);
        // Only four of the five grids are answered at this point, so Send must refuse.
        survey.findViewById(R.id.button_send).performClick();
        assertEquals("Please answer every question", ShadowToast.getTextOfLatestToast());
        assertFalse(survey.isFinishing());

        answer(survey, R.id.widget_gridview, 1);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a tablet with wifi only
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With only Wi-Fi connected, sending must still go through and close the survey.
        survey.findViewById(R.id.button_send).performClick();
        assertTrue(survey.isFinishing());
        // The widget answer picked at index 1 appears in the record as "2".
        waitForRecords("\"Widget\",\"2\"");
    }
}
