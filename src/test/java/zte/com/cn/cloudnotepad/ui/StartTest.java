/*
 * Checks the launch path and the notes list. SplashActivity is started, the main looper is
 * advanced one second, and the activity queued on the application shows where a launch leads. The
 * first run goes to the help guide, whose start button leads to the home screen listing the
 * inserted note; a later launch goes straight home. A second test clicks a grid item and checks
 * that the viewer opens at that position. The shows helper is also used by ViewerTest to find
 * visible text in a view tree.
 */
package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.data.NotepadProviderTest;
import zte.com.cn.cloudnotepad.ui.widget.StaggeredGridView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** starts SplashActivity and returns the intent of the screen it leads to */
    private Intent startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the main looper by one second so that work the splash screen posted within that
        // span runs before the started intent is read from the application shadow.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds the activity with the given intent and runs it through setup, so the returned
     * activity has been created, started and resumed.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns true if any TextView in the tree contains the text and isShown, which also needs
     * every ancestor to be visible. A hidden match is skipped and the search goes on through the
     * remaining children. A view that is neither a TextView nor a ViewGroup gives false.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void firstRunLeadsThroughTheGuideToTheNotesAndLaterRunsStraightThere() throws Exception {
        NotepadProviderTest.insertNote(app.getContentResolver(), "Groceries", "Work");
        Intent guideIntent = startApp();
        assertEquals(FirstEnterHelpActivity.class.getName(), guideIntent.getComponent().getClassName());

        FirstEnterHelpActivity guide = open(FirstEnterHelpActivity.class, guideIntent);
        ((ViewPager) guide.findViewById(R.id.help_pager)).setCurrentItem(3);
        assertTrue("the terms start accepted", guide.findViewById(R.id.start_button).isEnabled());
        guide.findViewById(R.id.start_button).performClick();
        // Waits until the guide has queued an activity, then consumes that intent.
        StandIn.waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        Intent homeIntent = shadowOf(guide).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());

        HomeActivity home = open(HomeActivity.class, homeIntent);
        assertTrue(shows(home.findViewById(R.id.notes_staggeredgridview), "Groceries"));

        // The second launch relies on state left by the guide run earlier in this test and now
        // leads directly to HomeActivity.
        assertEquals(HomeActivity.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void openingANoteFromTheListReachesTheViewer() {
        // Holiday plans is inserted before Shopping. Clicking grid child 1 opens the viewer at
        // page 1 showing Holiday plans, so the earlier note sits second in the list.
        NotepadProviderTest.insertNote(app.getContentResolver(), "Holiday plans", "Work");
        NotepadProviderTest.insertNote(app.getContentResolver(), "Shopping", "Work");
        HomeActivity home = open(HomeActivity.class, new Intent(app, HomeActivity.class));
        StaggeredGridView grid = home.findViewById(R.id.notes_staggeredgridview);
        assertEquals(2, grid.getCount());
        grid.getChildAt(1).performClick();

        Intent viewIntent = shadowOf(home).getNextStartedActivity();
        ViewNotePagerActivity viewer = open(ViewNotePagerActivity.class, viewIntent);
        // Idles the main looper so posted work runs before the pager's current item and pages are
        // read.
        ShadowLooper.idleMainLooper();
        ViewPager pager = viewer.findViewById(R.id.view_note_pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shows(pager, "Holiday plans"));
    }
}
