package zte.com.cn.cloudnotepad;

import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The app under Robolectric, on a device with free internal storage and its phone storage volume
 * mounted (Robolectric reports none by default). Robolectric uses this class in place of NoteApp.
 */
public class TestNoteApp extends NoteApp {

    @Override
    public void onCreate() {
        // 1<<20 = 1048576 blocks in all, with 1<<19 = 524288 free and available, so half the disk
        // is free. This and the mounted state are set before super.onCreate() so checks made
        // during it see them.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
        ((ShadowStorageManager) Shadow.extract(
                getSystemService(StorageManager.class))).addStorageVolume(new StorageVolumeBuilder("phone",
                Environment.getExternalStorageDirectory(), "Phone storage", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        // The shadows keep state and stats per path, so both the app's external files directory
        // and its parent get their own entries.
        for (File dir : new File[] { getExternalFilesDir(null), getExternalFilesDir(null).getParentFile() }) {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        }
    }
}
