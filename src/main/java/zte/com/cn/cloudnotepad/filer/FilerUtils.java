/*
 * Picks a starting storage directory and builds the Drawables shown in a file list. getInitPath
 * rescans the mounted volumes each time it runs and rewrites the two public root fields,
 * preferring a removable card over internal storage. The remaining helpers produce an APK's own
 * icon read straight from the archive, a video frame thumbnail, a 48x48 image thumbnail, or an
 * icon chosen from the file name's suffix with a generic fallback.
 */
package zte.com.cn.cloudnotepad.filer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;

public class FilerUtils {

	public static String mRootSdcardPath = null;
	public static String mRootPhonePath = null;

	/**
	 * Both fields are reset first, so a volume that has since been unmounted does not linger. When
	 * several volumes match, a later one in the array overwrites an earlier one.
	 */
	private static void getRootPath() {
		mRootSdcardPath = null;
		mRootPhonePath = null;
		StorageVolume[] mStorageVolume = NoteApp.getInstance().getStorageVolume();
		for (int i = 0; i < mStorageVolume.length; i++) {
			if (mStorageVolume[i].getDirectory() == null) { // not mounted
				continue;
			}
			String path = mStorageVolume[i].getDirectory().getPath();
			// A removable volume counts only if isSDCardExists accepts its path.
			if (mStorageVolume[i].isRemovable()) {
				if (NoteApp.getInstance().isSDCardExists(path)) {
					mRootSdcardPath = path;
				}
			}
			if (!mStorageVolume[i].isRemovable()) {
				mRootPhonePath = path;
			}
		}
	}

	/**
	 * With both roots found the card wins. With only internal storage, that path is returned. With
	 * none, the result is null.
	 */
	public static String getInitPath() {
		getRootPath();
		if (mRootSdcardPath != null) {
			return mRootSdcardPath;
		} else if (mRootPhonePath != null) {
			return mRootPhonePath;
		} else {
			return null;
		}
	}

	/**
	 * An AssetManager is created by reflection and pointed at the archive with addAssetPath, so
	 * the uninstalled package's resources can be read. They are wrapped in Resources that use this
	 * context's display metrics and configuration. Any reflection failure propagates to the
	 * caller.
	 */
	public static Drawable getAppSnippet(Context context, ApplicationInfo info,
			String archiveFilePath) throws Exception {
		Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");
		Constructor<?> assetMagCt = assetMagCls.getConstructor((Class[]) null);
		Object assetMag = assetMagCt.newInstance((Object[]) null);
		Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
				"addAssetPath", String.class);
		assetMag_addAssetPathMtd.invoke(assetMag, archiveFilePath);
		Resources pRes = context.getResources();
		Resources res = new Resources((AssetManager) assetMag,
				pRes.getDisplayMetrics(), pRes.getConfiguration());
		Drawable icon = null;
		// An icon id of 0 means the package declares no icon, so null is returned.
		if (info.icon != 0) {
			icon = res.getDrawable(info.icon);
		}
		((AssetManager) assetMag).close();
		return icon;
	}

	public static Drawable getVideoThumbnail(String filepath) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filepath,
				MediaStore.Images.Thumbnails.MINI_KIND);
		Drawable drawable = new BitmapDrawable(bitmap);
		return drawable;
	}

	public static Drawable getImageThumbnail(Bitmap srcBitmap) {
		// Scales and centre-crops the source to 48x48 pixels.
		Bitmap bitmap = ThumbnailUtils.extractThumbnail(srcBitmap, 48, 48);
		Drawable drawable = new BitmapDrawable(bitmap);
		return drawable;
	}

	public static Drawable getFilerListIcon(Context context, String fileName) {
		Drawable icon = null;
		Integer iconid = null;
		// The lookup key keeps the dot and the name's case. For example, "a.TXT" looks up ".TXT".
		int start = fileName.lastIndexOf('.');
		if (start != -1) {
			iconid = ResourceUtils.SuffixMap.get(fileName.substring(start));
			if (iconid != null) {
				icon = context.getResources().getDrawable(iconid);
			}
		}
		// Covers names with no dot and suffixes that have no entry in SuffixMap.
		if (icon == null) {
			icon = context.getResources().getDrawable(R.drawable.mimetype_ascii);
		}
		return icon;
	}
}
