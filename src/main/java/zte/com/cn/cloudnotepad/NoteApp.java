/*
 * Process-wide application object that other code reaches through getInstance, which returns null
 * until onCreate has run. onCreate loads default shared preferences, creates the memory cache and
 * measures the text width. Preference getters and setters share those preferences for doodle and
 * handwriting stroke widths. Path helpers build export, share and hidden folders under the app's
 * external files directory. Space checks compare free bytes against a 30 MB threshold. Static
 * helpers scan the database folder for unsupported schema versions and report network
 * connectivity.
 */
package zte.com.cn.cloudnotepad;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import zte.com.cn.cloudnotepad.skitch.iface.SkitchConsts;
import zte.com.cn.cloudnotepad.skitch.meta.SkitchMetaManager;
import zte.com.cn.cloudnotepad.skitch.utils.L;
import zte.com.cn.cloudnotepad.ui.MemoryCache;

public class NoteApp extends Application {
	/**
	 * Threshold for both hasEnough checks: 30 * 1024 * 1024 = 31457280 bytes, computed in int and
	 * then widened, which fits.
	 */
	public  static final long MIN_AVAILABLE_EXT_STORAGE_SIZE = 30 * 1024 * 1024;
	public  static final long STORAGE_WARNING_LONG = 3 * 1024 * 1024;
	private static NoteApp mNoteAppInstance = null;
	public static boolean isLowSpace = false;
	public static String NOTE_LIST_UPDATE_BROADCAST = "talletia.com.cn.cloudnotepad.update.notelist";
	/**
	 * Stays 0 until setTextViewWidth runs from onCreate.
	 */
	public static int mTextViewWidth = 0;
	private static String STORAGE_FILE_NAME = "Mi-Moment";

	public static NoteApp getInstance() {
		return mNoteAppInstance;
	}

	private MemoryCache mCache;
	private SkitchMetaManager skitchManager = new SkitchMetaManager();
	private SharedPreferences mSharedPreferences;
	public static ArrayList<Integer> mNeedCreateExampleThumbnail = new ArrayList<Integer>();
	public MemoryCache getMemoryCache() {
		return mCache;
	}

	/**
	 * Each width getter reads the same key its setter writes, and falls back to the default when
	 * the key was never stored.
	 */
	public float getDoodlePaintWidth() {
		return mSharedPreferences.getFloat("doodle_paint_width",
				SkitchConsts.DEFAULT_PAINT_WIDTH);
	}

	public float getDoodleEraserWidth() {
		return mSharedPreferences.getFloat("doodle_eraser_width",
				15.0F);
	}

	public float getHandWritePaintWidth() {
		return mSharedPreferences.getFloat("handwrite_paint_width",
				SkitchConsts.DEFAULT_HANDWRITE_PAINT_WIDTH);
	}

	/**
	 * Raises the cap to at least 70 px, then takes the smaller value. With h=90 and max_h=60, the
	 * cap becomes 70 and the result is 70; with h=50 the result is 50.
	 */
	public int getHandwriteWordHeight() {
		int h = getResources().getDimensionPixelSize(R.dimen.handwrite_word_height);
		int max_h = getResources().getDimensionPixelSize(R.dimen.handwrite_max_word_height);
		if (max_h < 70) max_h = 70;
		return Math.min(h, max_h);
	}

	public SkitchMetaManager getSkitchManager() {
		return skitchManager;
	}
	
	public static String getStorageFileName(){
		return STORAGE_FILE_NAME;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be assigned before any width getter or setter runs, since they dereference
		// mPreferences without a null check.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Publishing the instance here is what lets getInstance, and getStorageVolume which calls
		// it, work.
		mNoteAppInstance = this;
		mCache = new MemoryCache();
		L.setDebug(true);
		setTextViewWidth();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		mCache.recycle();
		mCache.clear();
	}

	public void setDoodlePaintWidth(float width) {
		// commit writes synchronously; its boolean result is ignored.
		mSharedPreferences.edit().putFloat("doodle_paint_width", width).commit();
	}

	public void setDoodleEraserWidth(float width) {
		mSharedPreferences.edit().putFloat("doodle_eraser_width", width).commit();
	}

	public void setHandWritePaintWidth(float width) {
		mSharedPreferences.edit().putFloat("handwrite_paint_width", width).commit();
	}

	public void setSkitchManager(SkitchMetaManager manager) {
		this.skitchManager = manager;
	}
	
	public StorageVolume[] getStorageVolume() { 
		StorageManager storageManager = (StorageManager) getInstance().getSystemService(
				Context.STORAGE_SERVICE);
		StorageVolume[] storageVolume = storageManager.getStorageVolumes().toArray(new StorageVolume[0]);
		return storageVolume;
	}
	
	/**
	 * Get the hidden app directory in phone storage
	 */
	public String getPhoneStoragePath() {
		// Relies on getExternalFilesDir returning a directory; the folder appended below is hidden
		// because its name starts with a dot.
		String phoneStoragePath = getExternalFilesDir(null).getPath();
		return phoneStoragePath + "/." + "ZteNote";
	}

	public String getImei() {
		String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		return imei == null ? "" : imei;
	}

	public String getCurrentAccountUserId() {
		String accountUserId = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("account_user_id", null);

		if (null == accountUserId) {
			accountUserId = "";
		}

		return accountUserId;
	}

	public String getExportPath() {
		// getSavePath already ends in a slash, so this gives "<files>/" + name + "/", and the
		// share path adds "temp/".
		return getSavePath() + getStorageFileName() + "/";
	}

	public String getShareFilePath() {
		return getSavePath() + getStorageFileName() + "/temp/";
	}

	public String getSavePath() {
		String savePath = getExternalFilesDir(null).getPath();
		return savePath + "/";
	}

	/**
	 * Skips volumes with no directory. It keeps the last removable volume whose path reports
	 * mounted and the last non-removable one, and prefers the removable one. The result is null if
	 * no volume qualifies.
	 */
	public StorageVolume getSaveVolume() { 
		StorageVolume[] storageVolumes = getStorageVolume();
		StorageVolume sdcardVolume = null;
		StorageVolume phoneVolume = null;
		String savePath = "";
		for (int i = 0; i < storageVolumes.length; i++) {
			if (storageVolumes[i].getDirectory() == null) { // not mounted
				continue;
			}
			savePath = storageVolumes[i].getDirectory().getPath();
			if (storageVolumes[i].isRemovable() && isSDCardExists(savePath)) {
				sdcardVolume = storageVolumes[i];
			}
			if (!storageVolumes[i].isRemovable()) {
				phoneVolume = storageVolumes[i];
			}
		}
		return sdcardVolume == null ? phoneVolume : sdcardVolume;
	}
	
	public String getSaveDescription() {
		StorageVolume saveVolume = getSaveVolume();
		String saveDescription = null;
		try {
			// Catching Throwable means a null volume or a failed lookup yields a null description
			// instead of an exception.
			saveDescription = saveVolume.getDescription(this);
		} catch (Throwable e) {
		}
		return saveDescription;
	}

	public boolean isSDCardExists(String path) {
		boolean isSDCardExists = false;
		// Both mounted and read-only mounted states count as present.
		String state = Environment.getExternalStorageState(new File(path));
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			isSDCardExists = true;
		}
		return isSDCardExists;
	}

	private long getStorageSize(String dir) {
		StatFs stat = new StatFs(dir);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Block size and count are multiplied as longs, e.g. 1000 available blocks of 4096 bytes
		// gives 4096000 bytes.
		return availableBlocks * blockSize;
	}

	private long getAvailableExternalStorageSize() {
		return getStorageSize(getSavePath());
	}

	public long getAvailableInternalStorageSize() {
		// The parent of the hidden folder is the external files directory itself.
		return getStorageSize(new File(getPhoneStoragePath()).getParent());
	}

	/**
	 * Returns -1 when the volume is not mounted, 1 when free space is strictly above the
	 * threshold, and 0 otherwise. Exactly 31457280 free bytes gives 0.
	 */
	public int hasEnoughExtStorage() {
		String extStoragePath = getSavePath();
		String state = Environment.getExternalStorageState(new File(extStoragePath));
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return -1;
		}
		if (getStorageSize(extStoragePath) > MIN_AVAILABLE_EXT_STORAGE_SIZE) {
			return 1;
		}
		return 0;
	}

	public int hasEnoughInternalStorage() {
		// The parent of the hidden folder is the same directory getSavePath uses, without the
		// trailing slash, so both checks measure one location.
		String phoneStoragePath = new File(getPhoneStoragePath()).getParent();
		Log.d("NoteApp", "phoneStoragePath" + phoneStoragePath);
		String state = Environment.getExternalStorageState(new File(phoneStoragePath));
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return -1;
		}
		if (getStorageSize(phoneStoragePath) > MIN_AVAILABLE_EXT_STORAGE_SIZE) {
			return 1;
		}
		return 0;
	}

	public String getAppName() {
		return getString(R.string.app_name);
	}

	public long getAvailableInternalMemorySize() {
		// Measures the data partition, unlike the other size helpers, which measure the external
		// files directory.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	public int getScreenHeight() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		return height;
	}

	public int getScreenWidth() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		return width;
	}

	public int getStatusBarHeight() {
		int x = 0;// status_bar_height
		try {

			// Reflection reads the resource id of the platform's internal status bar height
			// dimension, not a pixel value.
			Class<?> c = Class.forName("com.android.internal.R$dimen");

			Object obj = c.newInstance();

			Field field = c.getField("status_bar_height");

			x = Integer.parseInt(field.get(obj).toString());

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// A nonzero id is resolved to pixels; any caught failure leaves x at 0, so the method
		// returns 0.
		return x == 0 ? 0 : getResources().getDimensionPixelSize(x);
	}

	// Returns the version of the first notepad database newer than this app supports, or 0
	public static int getMaxExistDbVersionCantHandle(Context context) {
		// Scans the folder that holds notepad.db.
		File dirFile = context.getDatabasePath("notepad.db").getParentFile();
		if (dirFile != null && dirFile.exists()) {
			File[] dbFiles = dirFile.listFiles();
			if (dbFiles != null && dbFiles.length != 0) {
				for (int i = 0; i < dbFiles.length; i++) {
					// Only plain files named notepad_*.db are checked. notepad.db itself does not
					// match, because it lacks the underscore after the prefix.
					if (!dbFiles[i].isDirectory()
							&& dbFiles[i].getName().endsWith(".db") && dbFiles[i].getName().startsWith("notepad_")) {
						SQLiteDatabase db = null;
						try {
							int version = 0;
							// Opening read-only lets the version be read without changing the
							// file.
							db = SQLiteDatabase.openDatabase(context
									.getDatabasePath(dbFiles[i].getName())
									.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
							version = db.getVersion();
							// The first file, in listing order, with a version above 4 is
							// reported; a file at version 5 returns 5. A file that fails to open
							// is logged and the scan moves on.
							if (version > 4) {
								Log.e("NoteApp", "the database version is " +
												version + ", and this ZteNote version can only handle version less than or equal 4");
								return version;
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The finally block closes the database even on the early return.
							if (db != null) {
								db.close();
							}
						}
					}
				}
				return 0;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}
	
	public void setTextViewWidth() {
		// A throwaway EditText supplies the default left padding, which is doubled on the
		// assumption that both sides match. For example, 1080 px width with 24 px padding gives
		// 1032.
		EditText editText = new EditText(this);
		int padding = editText.getCompoundPaddingLeft();
		mTextViewWidth = getScreenWidth() - 2 * padding;
	}
	
	public boolean checkNetworkState() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo can return null for a network type the device lacks, so each result is
		// null-checked. Either connected network is enough to return true.
		return (mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected());
	}
}
