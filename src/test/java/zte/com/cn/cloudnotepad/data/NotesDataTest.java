/*
 * Checks that title ordering in NotesData groups notes by initial letter. Chinese titles are filed
 * by the pinyin of their first character, and a title starting with a digit goes under #. Called
 * with null and 2, getNotebookGroupList fills mNoteDateGroupListTitle with the group keys in order
 * and mNoteDateGroupMap with each group's notes. Two of the Chinese titles share the B group.
 */
package zte.com.cn.cloudnotepad.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesDataTest {

    @Test
    public void titleOrderGroupsChineseTitlesByPinyin() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        NotepadProviderTest.insertNote(resolver, "上海", "Work");
        NotepadProviderTest.insertNote(resolver, "北京", "Work");
        NotepadProviderTest.insertNote(resolver, "apple", "Work");
        NotepadProviderTest.insertNote(resolver, "2024", "Work");
        NotepadProviderTest.insertNote(resolver, "标题", "Work");

        NotesData data = new NotesData(RuntimeEnvironment.getApplication());
        data.getNotebookGroupList(null, 2);
        assertEquals(Arrays.asList("#", "A", "B", "S"), data.mNoteDateGroupListTitle);
        assertEquals(2, data.mNoteDateGroupMap.get("B").size());
    }
}
