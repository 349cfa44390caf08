/*
 * Tests the two home screen widgets through Robolectric's app widget manager shadow. Each widget
 * is created from its layout, its buttons are clicked, and the started intents are checked. For
 * the large widget the test also adds notes, sends the widget update broadcast, and reads the list
 * rows built by the factory of ZteNoteAppWidgetService, where a locked note shows its lock icon.
 * The mini widget is checked only for the shared create buttons.
 */
package zte.com.cn.cloudnotepad.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotepadProviderTest;
import zte.com.cn.cloudnotepad.ui.CreateNewNoteActivity;
import zte.com.cn.cloudnotepad.ui.HomeActivity;
import zte.com.cn.cloudnotepad.utils.NoteUtils;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's widget manager, used to create widgets and get the views they render.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Clicks a widget button and takes the activity it started from the application. Each click
     * consumes one queued intent, and the callers expect one per click, or a null result is
     * dereferenced.
     */
    private Intent click(View widget, int button) {
        widget.findViewById(button).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The plain new-note button is clicked twice: once to check that it targets
     * CreateNewNoteActivity and once to check that it carries no action. The handwrite, camera,
     * doodle and record buttons are told apart by their action strings.
     */
    private void checkCreateButtons(View widget) {
        assertEquals(CreateNewNoteActivity.class.getName(), click(widget, R.id.appwidget_new_note).getComponent().getClassName());
        assertNull(click(widget, R.id.appwidget_new_note).getAction());
        assertEquals("talletia.com.cn.cloudnotepad.CREATE_HANDWRITE", click(widget, R.id.appwidget_handwrite).getAction());
        assertEquals("talletia.com.cn.cloudnotepad.CREATE_CAMERA", click(widget, R.id.appwidget_camera).getAction());
        assertEquals("talletia.com.cn.cloudnotepad.CREATE_DOODLE", click(widget, R.id.appwidget_doodle).getAction());
        assertEquals("talletia.com.cn.cloudnotepad.CREATE_RECORD_TO_TEXT", click(widget, R.id.appwidget_record).getAction());
    }

    @Test
    public void bigWidgetCreatesNotesListsTheLatestAndRefreshes() {
        int id = widgets.createWidget(ZteNoteAppWidgetProvider.class, R.layout.appwidget);
        View widget = widgets.getViewFor(id);
        checkCreateButtons(widget);
        assertEquals(HomeActivity.class.getName(), click(widget, R.id.appwidget_more).getComponent().getClassName());
        // With no notes inserted yet, the no-note view is visible.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.appwidget_no_note).getVisibility());

        // Older is inserted first and then locked by setting password to 1, while Newest stays
        // open.
        Uri older = NotepadProviderTest.insertNote(app.getContentResolver(), "Older", "Work");
        NotepadProviderTest.insertNote(app.getContentResolver(), "Newest", "Work");
        ContentValues values = new ContentValues();
        values.put("password", 1);
        app.getContentResolver().update(older, values, null, null);
        // Called before the update broadcast; no note here has a reminder set.
        NoteUtils.setNextReminder(app);
        // The update action is sent to this package only, and the main looper is idled so the
        // receiver runs and the widget's view is rebuilt before it is read again.
        app.sendBroadcast(new Intent("talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.appwidget_no_note).getVisibility());

        // The factory is taken straight from a created service, given an empty intent, and cast to
        // the service's inner factory type.
        ZteNoteAppWidgetService.ZteNoteFactory factory = (ZteNoteAppWidgetService.ZteNoteFactory)
                Robolectric.buildService(ZteNoteAppWidgetService.class).create().get().onGetViewFactory(new Intent());
        // Two rows, with the newest note first: row 0 is Newest, and row 1 is the locked Older
        // with its lock view visible.
        assertEquals(2, factory.getCount());
        // Each RemoteViews row is applied into a throwaway FrameLayout to get real views to
        // inspect.
        FrameLayout parent = new FrameLayout(app);
        View newest = factory.getViewAt(0).apply(app, parent);
        assertEquals("Newest", ((TextView) newest.findViewById(R.id.appwidget_note_title)).getText().toString());
        View locked = factory.getViewAt(1).apply(app, parent);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void miniWidgetCreatesNotes() {
        // The mini widget uses its own provider and layout and is checked only for the shared
        // create buttons.
        int id = widgets.createWidget(ZteNoteAppWidgetProviderMini.class, R.layout.appwidget_mini);
        checkCreateButtons(widgets.getViewFor(id));
    }
}
