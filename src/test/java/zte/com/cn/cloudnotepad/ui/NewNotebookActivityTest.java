/*
 * Checks the screen that creates or renames a notebook. It covers the default name, the refusal of
 * empty or taken names, saving a new notebook as the current one, and renaming one with a chosen
 * cover. The save helper types the name, may click a cover, and presses save; whether the screen
 * is finishing tells if the save was accepted. Results are read from NotebookData's static list
 * after it is reloaded.
 */
package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotebookData;

@RunWith(RobolectricTestRunner.class)
public class NewNotebookActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A cover below zero leaves the cover unchanged. Otherwise the view id notebook_ plus the
     * cover index is looked up by name on every page of the pager.
     */
    private NewNotebookActivity save(Intent intent, String name, int cover) {
        NewNotebookActivity screen = Robolectric.buildActivity(NewNotebookActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edit_notebook_name)).setText(name);
        ViewGroup pages = screen.findViewById(R.id.notebook_cover_viewpager);
        for (int i = 0; cover >= 0 && i < pages.getChildCount(); i++) {
            View image = pages.getChildAt(i).findViewById(
                    app.getResources().getIdentifier("notebook_" + cover, "id", app.getPackageName()));
            if (image.hasOnClickListeners()) { // the page that is shown
                image.performClick();
            }
        }
        screen.getActionBar().getCustomView().findViewById(R.id.action_save).performClick();
        return screen;
    }

    @Test
    public void notebookIsCreatedWithACoverRefusedWhenEmptyOrTakenAndRenamed() {
        NotebookData data = new NotebookData(app);
        // Loads the notebook list before any screen opens. It is reloaded after each save so the
        // change can be read.
        data.getNotebookList();
        assertEquals("a new notebook gets a free name", "Notebook 1",
                ((EditText) Robolectric.buildActivity(NewNotebookActivity.class).setup().get()
                        .findViewById(R.id.edit_notebook_name)).getText().toString());

        assertFalse(save(new Intent(app, NewNotebookActivity.class), "", -1).isFinishing());
        assertEquals("Please enter a notebook name", ShadowToast.getTextOfLatestToast());
        assertFalse(save(new Intent(app, NewNotebookActivity.class), "Work", -1).isFinishing());
        assertEquals("A notebook with this name exists", ShadowToast.getTextOfLatestToast());

        assertTrue(save(new Intent(app, NewNotebookActivity.class), "Travel", -1).isFinishing());
        data.getNotebookList();
        // The new notebook is at index 2 of the list and becomes HomeActivity's current notebook.
        assertEquals("Travel", NotebookData.mNotebookList.get(2).title);
        assertEquals("Travel", HomeActivity.mNotebook);

        // Passing position 2 edits that notebook instead of creating a new one. Cover 1 is clicked
        // on the page that is shown.
        assertTrue(save(new Intent(app, NewNotebookActivity.class).putExtra("position", 2), "Journeys", 1).isFinishing());
        data.getNotebookList();
        assertEquals("Journeys", NotebookData.mNotebookList.get(2).title);
        // cover % 4 gives the cover's place within its page, which is 1 here.
        assertEquals("the second cover of its page", 1, NotebookData.mNotebookList.get(2).cover % 4);
    }
}
