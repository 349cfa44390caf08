/*
 * Exercises NotebookData through its static mNotebookList, which getNotebookList refills from the
 * provider. The list starts with the New notebook and All notes entries, followed by real
 * notebooks. The test inserts a notebook at index 2 and saves it. It then checks duplicate-name
 * lookup, per-notebook and total note counts, rename and delete.
 */
package zte.com.cn.cloudnotepad.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotebookDataTest {

    @Test
    public void notebooksAreListedAddedRenamedCountedAndDeleted() {
        NotebookData data = new NotebookData(RuntimeEnvironment.getApplication());
        data.getNotebookList();
        assertEquals("New notebook", NotebookData.mNotebookList.get(0).title);
        assertEquals("All notes", NotebookData.mNotebookList.get(1).title);
        assertEquals("Work", NotebookData.mNotebookList.get(2).title);

        NotebookData.NOTEBOOK_DATA added = new NotebookData.NOTEBOOK_DATA();
        added.title = "Recipes";
        added.sequence = 2;
        // Adding Recipes to the shared list at index 2 with sequence 2 before saving is what puts
        // it ahead of Work when the list is reloaded.
        NotebookData.mNotebookList.add(2, added);
        data.insertNoteBookData(added);
        data.updateNotebookData();
        assertTrue(data.getNameDuplicate("Recipes"));
        assertFalse(data.getNameDuplicate("Poems"));

        NotepadProviderTest.insertNote(RuntimeEnvironment.getApplication().getContentResolver(), "Soup", "Recipes");
        NotepadProviderTest.insertNote(RuntimeEnvironment.getApplication().getContentResolver(), "Memo", "Work");
        data.getNotebookList();
        assertEquals("the new notebook comes first", "Recipes", NotebookData.mNotebookList.get(2).title);
        assertEquals(1, NotebookData.mNotebookList.get(2).number);
        assertEquals(2, NotebookData.getTotalNotesNumber());

        ContentValues values = new ContentValues();
        values.put("title", "Cooking");
        data.updateNotebookData(values, added.id);
        // After the reload, index 3 holds Work, so deleting it drops the Memo note. Study moves up
        // to index 3 with sequence 3, and only Soup is left in the total.
        data.deleteNotebookData(NotebookData.mNotebookList.get(3).id);
        data.getNotebookList();
        assertEquals("Cooking", NotebookData.mNotebookList.get(2).title);
        assertEquals("Study", NotebookData.mNotebookList.get(3).title);
        assertEquals(3, NotebookData.mNotebookList.get(3).sequence);
        assertEquals(1, NotebookData.getTotalNotesNumber());
    }
}
