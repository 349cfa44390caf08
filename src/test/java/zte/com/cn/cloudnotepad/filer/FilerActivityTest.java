/*
 * Checks the file picker on a device whose only storage volume is a removable card. The test
 * replaces the volume list with one mounted temporary directory and opens FilerActivity with the
 * cloudnotepad.getattach action. It steps into Download by clicking its row, then uses the action
 * bar's path menu to jump back. Choosing the first path entry must set FilerActivity.mCurDir to
 * the card's root.
 */
package zte.com.cn.cloudnotepad.filer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import zte.com.cn.cloudnotepad.R;

@RunWith(RobolectricTestRunner.class)
public class FilerActivityTest {

    @Test
    public void onADeviceWithOnlyACardThePathMenuLeadsBackToTheCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File card = Files.createTempDirectory("card").toFile();
        new File(card, "Download").mkdirs();
        ShadowStorageManager storage = Shadow.extract(app.getSystemService(StorageManager.class));
        // Clearing the list removes the phone volume that TestNoteApp adds, so the card is the
        // only volume.
        storage.resetStorageVolumeList();
        storage.addStorageVolume(new StorageVolumeBuilder("card", card, "SD card", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);

        FilerActivity filer = Robolectric.buildActivity(FilerActivity.class, new Intent("cloudnotepad.getattach"))
                .setup().get();
        filer.getActionBar().getCustomView().findViewById(R.id.file_path_menu).performClick();
        ListView files = filer.getListView();
        // The list must be measured and laid out before clickFirstItemContainingText can find
        // rows; a height of 2000 leaves room for every entry.
        files.measure(0, 0);
        files.layout(0, 0, 480, 2000);
        shadowOf(files).clickFirstItemContainingText("Download");
        filer.getActionBar().getCustomView().findViewById(R.id.file_path_menu).performClick();
        filer.doPathPopupWindowClick(0);
        assertEquals(card.getPath(), FilerActivity.mCurDir.getPath());
    }
}
