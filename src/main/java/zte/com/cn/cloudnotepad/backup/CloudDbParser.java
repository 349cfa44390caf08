/*
 * Merges the notebooks and notes of a cloud copy of the notepad database into the local database,
 * adding rows without overwriting local ones. It also collects pairs of local and cloud file paths
 * for attachments the device still lacks. parse() opens the cloud database read-only and the local
 * one read-write, runs parseNotebooks then parseNotesNoOverride, and closes both. The notebook and
 * note passes share mIsLocalDbChanged and mResourceList. Callers construct with the four-argument
 * constructor, call parse(), then read isLocalDbChanged(), isParseException() and
 * getCloudFilePathListNeedDownload(). The query, insert, update and delete helpers apply the
 * provider's URI codes directly to a given SQLiteDatabase.
 */
package zte.com.cn.cloudnotepad.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import zte.com.cn.cloudnotepad.data.DataSchema;
import zte.com.cn.cloudnotepad.data.NotebookData;
import zte.com.cn.cloudnotepad.data.NotepadProvider;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.ResourceData;
import zte.com.cn.cloudnotepad.utils.FileUtils;

public class CloudDbParser {
	private static final String TAG = "CloudDbParser";

	private Context mContext;
	private String mCloudDir;
	private String mLocalDir;
	private String mDbName;
	/**
	 * Opened read-only in open(), so the cloud copy is only ever read; every write goes to
	 * mLocalDb.
	 */
	private SQLiteDatabase mCloudDb;
	private SQLiteDatabase mLocalDb;
	/**
	 * Set to true by any notebook or note insert during the current parse; reset at the start of
	 * each doParse.
	 */
	private boolean mIsLocalDbChanged = false;
	/**
	 * Written under the instance lock in parse(), but read by isParseException() without it.
	 */
	private boolean mIsException = false;

	/**
	 * Each pair holds a local file path first and its cloud counterpart second, or an empty second
	 * value when only a local path applies. It is filled by the add...Pair methods during a parse
	 * and read by getCloudFilePathListNeedDownload().
	 */
	private List<Pair<String, String>> mResourceList = new ArrayList<Pair<String, String>>();

	/**
	 * Leaves the directories and database name null, and open() and the path builders need those,
	 * so this form only suits calls that pass their own SQLiteDatabase.
	 */
	public CloudDbParser(Context ctx) {
		mContext = ctx;
	}

	public CloudDbParser(Context ctx, String cloudDir, String localDir,
			String dbName) {
		mContext = ctx;
		mCloudDir = cloudDir;
		mLocalDir = localDir;
		mDbName = dbName;
	}

	/**
	 * Both files share the name mDbName and differ only by directory, for example
	 * cloudDir/notes.db and localDir/notes.db.
	 */
	private void open() {
		mCloudDb = SQLiteDatabase.openDatabase(mCloudDir + File.separator
				+ mDbName, null, SQLiteDatabase.OPEN_READONLY);
		mLocalDb = SQLiteDatabase.openDatabase(mLocalDir + File.separator
				+ mDbName, null, SQLiteDatabase.OPEN_READWRITE);
	}

	private void close() {
		mCloudDb.close();
		mLocalDb.close();
	}

	public boolean isLocalDbChanged() {
		return mIsLocalDbChanged;
	}

	public boolean isParseException() {
		return mIsException;
	}

	/**
	 * Any exception from opening, reading or writing is caught here, turned into the mIsException
	 * flag, and clears the gathered file pairs, so a failed parse offers nothing to download.
	 * Local rows inserted before the failure stay in place.
	 */
	public void parse() {
		try {
			synchronized (this) {
				mIsException = false;
			}
			doParse();
		} catch (Exception e) {
			e.printStackTrace();
			synchronized (this) {
				mIsException = true;
			}
			mResourceList.clear();
		}
	}

	/**
	 * The finally block closes both databases even when a pass throws; parse() then sees the
	 * exception.
	 */
	private void doParse() {
		open();
		try {
			mIsLocalDbChanged = false;
			parseNotebooks();
			parseNotesNoOverride();
		} finally {
			close();
		}
	}
	/**
	 * number is reset to 0 for the copied notebook, and cover and sequence are copied, with
	 * sequence already renumbered by the caller.
	 */
	private ContentValues getContentValues(NotebookData.NOTEBOOK_DATA notebook) {
		ContentValues values = new ContentValues();
		values.put("number", 0);
		values.put("title", notebook.title);
		values.put("cover", notebook.cover);
		values.put("sequence", notebook.sequence);
		return values;
	}
	/**
	 * Notebooks are matched by title only, so a cloud notebook whose title already exists locally
	 * is skipped even if its cover or sequence differ.
	 */
	private void parseNotebooks() {
		List<NotebookData.NOTEBOOK_DATA> cloudList = getNoteBookList(mCloudDb);
		List<NotebookData.NOTEBOOK_DATA> localList = getNoteBookList(mLocalDb);

		// New notebooks are placed after the existing local ones. For example, with 3 local
		// notebooks and cloud notebooks A, Work and B where Work exists locally, A gets sequence 3
		// and B gets sequence 4.
		int index = localList.size();
		for (int i = 0; i < cloudList.size(); i++) {
			NotebookData.NOTEBOOK_DATA cloudNotebook = cloudList.get(i);
			int j = 0;
			for (j = 0; j < localList.size(); j++) {
				NotebookData.NOTEBOOK_DATA localNotebook = localList.get(j);
				if (cloudNotebook.title.equals(localNotebook.title))
					break;
			}
			if (j < localList.size())
				continue;
			cloudNotebook.sequence = index++;
			insert(mLocalDb, DataSchema.NotebookTable.NOTEBOOK_CONTENT_URI,
					getContentValues(cloudNotebook));
			mIsLocalDbChanged = true;
		}
	}
	
	/**
	 * The local database's schema version decides which columns are written: version 3 adds
	 * content_hash and uuid, and version 4 or later adds the reminder and password fields. Fields
	 * that the reading pass did not fill keep the default values of NOTES_DATA.
	 */
	private ContentValues getContentValues(SQLiteDatabase db, NotesData.NOTES_DATA notes, boolean hasResourceData) {
		ContentValues values = new ContentValues();
		values.put("title", notes.title);
		// When false, the content column is left out, so an update keeps the local content.
		if (hasResourceData) {
			values.put("content", notes.content);
		}
		values.put("created", notes.created);
		values.put("updated", notes.updated);
		values.put("notebook", notes.notebook);
		values.put("drawable_src", notes.drawableSrc);
		values.put("longitude", notes.longitude);
		values.put("latitude", notes.latitude);
		values.put("address", notes.address);
		values.put("map", notes.map);
		values.put("wallpaper", notes.wallpaper);
		values.put("size", notes.size);
		if (db.getVersion() > 2) {
			values.put("content_hash", notes.content_hash);
			values.put("uuid", notes.uuid);
		}
		if (db.getVersion() > 3) {
			values.put("reminder", notes.reminder);
			values.put("password", notes.password);
			values.put("reminder_status", notes.reminder_status);
		}
		
		return values;
	}
	
	/**
	 * Linear search that returns the first note whose uuid equals the given one; it returns null
	 * for a null or empty list or uuid.
	 */
	public NotesData.NOTES_DATA findNoteByUuid (List<NotesData.NOTES_DATA> notesList, String uuid) {
		if (notesList == null || notesList.size() == 0) {
			return null;
		}
		
		if (uuid == null || uuid.isEmpty()) {
			return null;
		}
		
		final int len = notesList.size();
		for (int i = 0; i < len ; i++) {
			NotesData.NOTES_DATA data = notesList.get(i);
			if (uuid.equals(data.uuid)) {
				return data;
			}
		}
		
		return null;
	}
	
	/**
	 * Same first-match linear search as findNoteByUuid, keyed on content_hash.
	 */
	private NotesData.NOTES_DATA findNoteByContentHash (List<NotesData.NOTES_DATA> notesList, String contentHash) {
		if (notesList == null || notesList.size() == 0) {
			return null;
		}
		
		if (contentHash == null || contentHash.isEmpty()) {
			return null;
		}
		
		final int len = notesList.size();
		for (int i = 0; i < len; i ++) {
			NotesData.NOTES_DATA data = notesList.get(i);
			if (contentHash.equals(data.content_hash)) {
				return data;
			}
		}
		
		return null;
	}
	/**
	 * Seven fields are compared, with null equal to null via TextUtils.equals. created, updated,
	 * content, location and size are not compared, so two notes differing only in those count as
	 * the same.
	 */
	public boolean isEqual(NotesData.NOTES_DATA localData, NotesData.NOTES_DATA cloudData) {
		return TextUtils.equals(localData.title, cloudData.title)
				&& TextUtils.equals(localData.content_hash, cloudData.content_hash)
				&& TextUtils.equals(localData.notebook, cloudData.notebook)
				&& TextUtils.equals(localData.drawableSrc, cloudData.drawableSrc)
				&& TextUtils.equals(localData.address, cloudData.address)
				&& TextUtils.equals(localData.map, cloudData.map)
				&& TextUtils.equals(localData.wallpaper, cloudData.wallpaper);
	}
	
	/**
	 * Adds each cloud note that has no equal local note and never updates or deletes local notes.
	 * A uuid match is only an early exit. Without it, every local note is scanned with isEqual, so
	 * an equal note under another uuid also counts as present.
	 */
	private void parseNotesNoOverride() {
		mResourceList.clear();

		List<NotesData.NOTES_DATA> localList = getNotesList(mLocalDb);
		List<NotesData.NOTES_DATA> cloudList = getNotesList(mCloudDb);
		
		Log.d(TAG, "in parseNotesNoOverride(), localList size = " + (localList == null ? 0 : localList.size()));
		Log.d(TAG, "in parseNotesNoOverride(), cloudList size = " + (cloudList == null ? 0 : cloudList.size()));
		
		// With no cloud notes, no local change is made and mResourceList stays empty after the
		// clear above.
		if (cloudList == null || cloudList.size() == 0)
			return;
		
		for (int i = 0; i < cloudList.size(); i++) {
			NotesData.NOTES_DATA cloudData = cloudList.get(i);
			Log.d(TAG, "in parseNotesNoOverride(), cloud data : " + cloudData);
	
			if (localList != null) {
				NotesData.NOTES_DATA localData = null;
				if (cloudData.uuid != null && !cloudData.uuid.isEmpty()) {
					localData = findNoteByUuid(localList, cloudData.uuid);
					if (localData != null) {
						if (isEqual(localData, cloudData)) {
							Log.i(TAG, "find the same notes in local");
							continue;
						}
					}
				}
				
				// localData is reused as the loop variable; only whether j reached the end matters
				// afterwards.
				int j = 0;
				for (j = 0; j < localList.size(); j++) {
					localData = localList.get(j);
					if (isEqual(localData, cloudData))
						break;
				}
	
				if (j < localList.size()) {
					Log.i(TAG, "in parseNotesNoOverride(), find the same notes in local");
					continue;
				}
			}
			
			// Notes that come from a schema before version 3 carry an empty uuid, so they get a
			// fresh random one before insertion.
			if (cloudData.uuid == null || cloudData.uuid.isEmpty()) {
				cloudData.uuid = UUID.randomUUID().toString();
			}
			Log.w(TAG, "in parseNotesNoOverride(), insert note : " + cloudData);
			// insert returns -1 when the row cannot be added, and that value is cast to int and
			// then used as the note_id of the copied resources.
			int newNoteId = (int) insert(mLocalDb, DataSchema.NotesTable.NOTES_CONTENT_URI, getContentValues(mLocalDb, cloudData, true));
			mIsLocalDbChanged = true;
			// Wallpaper and map files are queued only when the matching local files are missing;
			// the add...Pair methods check that.
			Log.i(TAG, "in parseNotesNoOverride(), insert method return noteId = " + newNoteId);
			//wallpaper
			addWallPaperPair(cloudData.wallpaper);
			Log.i(TAG, "in parseNotesNoOverride(), add wallpaper pair file : " + cloudData.wallpaper +
						", local exist = " + new File(FileUtils.getWallPaperStoragePath(), cloudData.wallpaper).exists());
			//map
			addMapPair(cloudData.map, cloudData.map);
			Log.i(TAG, "in parseNotesNoOverride(), add map pair file : " + cloudData.map +
					", local file exist = " + new File(FileUtils.getLocationStoragePath(), cloudData.map).exists());
			
			//resource path to resource list
			List<ResourceData.RESOURCE_DATA> cloudResourceList = getCloudResourceList(cloudData.id);
			// getResourceList returns null rather than an empty list when the cloud note has no
			// resources.
			if (cloudResourceList != null) {
				for (int j = 0; j < cloudResourceList.size(); j++) {
					ResourceData.RESOURCE_DATA resource = cloudResourceList.get(j);
					// The cloud note's id differs from the new local id, so each resource row is
					// moved to the new note before it is inserted locally.
					resource.note_id = newNoteId;
					long newResourceId = insert(mLocalDb, DataSchema.ResourceTable.RESOURCE_CONTENT_URI, getContentValues(resource));
					Log.w(TAG, "in parseNotesNoOverride(), insert resource : " + resource);
					Log.i(TAG, "in parseNotesNoOverride(), insert resource return resId = " + newResourceId);
					// The same name is used for both sides, so the downloaded file keeps the name
					// the resource row refers to.
					addTrueResourcePair(resource.name, resource.name);
					Log.i(TAG, "in parseNotesNoOverride(), add resource pair file : " + resource.name +
							", local file exist = " + new File(FileUtils.getResourceStoragePath(), resource.name).exists());
				}
			}
		}
	}
	
	/**
	 * Unlike parseNotesNoOverride, this pass updates a local note found by uuid or content hash
	 * instead of adding a copy. When the content hash matches, content and resources are kept as
	 * they are; otherwise the local resources are replaced by the cloud ones.
	 */
	private void parseNotes() {
		mResourceList.clear();

		List<NotesData.NOTES_DATA> localList = getNotesList(mLocalDb);
		List<NotesData.NOTES_DATA> cloudList = getNotesList(mCloudDb);
		
		Log.d(TAG, "in parseNotes(), localList size = " + (localList == null ? 0 : localList.size()));
		Log.d(TAG, "in parseNotes(), cloudList size = " + (cloudList == null ? 0 : cloudList.size()));
		
		if (cloudList == null || cloudList.size() == 0)
			return;

		boolean isParseOkay = false;
		for (int i = 0; i < cloudList.size(); i++) {
			NotesData.NOTES_DATA cloudData = cloudList.get(i);
			Log.d(TAG, "in parseNotes(), cloud data : " + cloudData);
	
			NotesData.NOTES_DATA localData = null;
			boolean hasResourceData = true;
			if (!cloudData.uuid.isEmpty()) {
				localData = findNoteByUuid(localList, cloudData.uuid);
				if (localData != null && cloudData.content_hash.equals(localData.content_hash)) {
					hasResourceData = false;
				}
			} else {
				localData = findNoteByContentHash(localList, cloudData.content_hash);
				if (localData != null) {
					hasResourceData = false;
				}
			}
			
			Log.d(TAG, "in parseNotes(), local data : " + localData);
			
			int noteId = 0;
			if (localData != null) {
				if (cloudData.content_hash.equals(localData.content_hash)
						&& localData.title.equals(cloudData.title)
						&& localData.wallpaper.equals(cloudData.wallpaper)
						&& localData.map.equals(cloudData.map)) {
					Log.w(TAG, "in parseNotes(), cloud and local note has the same data : ");
					continue;
				}
				update(mLocalDb, 
						DataSchema.NotesTable.NOTES_CONTENT_URI, 
						getContentValues(mLocalDb, cloudData, hasResourceData), 
						"_id = " + localData.id, 
						null);
				Log.w(TAG, "in parseNotes(), update note : " + cloudData);
				noteId = localData.id;
				deleteDirtyCover(noteId);
				//wallpaper
				if (!cloudData.wallpaper.equals(localData.wallpaper)) {
					addWallPaperPair(cloudData.wallpaper);
				}
				if (!cloudData.map.equals(localData.map)) {	
					addMapPair(localData.map, cloudData.map);
				}
			} else {
				if (cloudData.uuid == null || cloudData.uuid.isEmpty()) {
					cloudData.uuid = UUID.randomUUID().toString();
				}
				Log.w(TAG, "in parseNotes(), insert note : " + cloudData);
				noteId = (int) insert(mLocalDb, DataSchema.NotesTable.NOTES_CONTENT_URI, getContentValues(mLocalDb, cloudData, true));
				//wallpaper
				addWallPaperPair(cloudData.wallpaper);
				//addLocation path to resource list
				addMapPair(cloudData.map, cloudData.map);
			}
			
			isParseOkay = true;
			
			Log.d(TAG, "in parseNotes(), withContent = " + hasResourceData);
			if (!hasResourceData) {
				continue;
			}
			//resource path to resource list
			List<ResourceData.RESOURCE_DATA> cloudResourceList = getCloudResourceList(cloudData.id);
			deleteLocalResourcesByNoteId(noteId);
			if (cloudResourceList != null) {
				for (int j = 0; j < cloudResourceList.size(); j++) {
					ResourceData.RESOURCE_DATA resource = cloudResourceList.get(j);
					resource.note_id = noteId;
					insert(mLocalDb, DataSchema.ResourceTable.RESOURCE_CONTENT_URI, getContentValues(resource));
					Log.w(TAG, "in parseNotes(), insert resource : " + resource);
				}
			}
		}
		
		// Files are paired only after at least one note was inserted or updated, by scanning the
		// local resource table against the resource folder.
		if (isParseOkay) {
			doPairResourceFiles();
		}
	}

	/**
	 * Queues a resource only when its cloud name is non-empty and no file of that name exists yet
	 * in the resource storage folder. For an mp4 it also queues a jpg thumbnail of the same base
	 * name; for example, clip.mp4 adds clip.jpg too.
	 */
	private void addTrueResourcePair(String localResourceName,
			String cloudResourceName) {
		if (cloudResourceName != null && !cloudResourceName.isEmpty() 
				&& !(new File(FileUtils.getResourceStoragePath(), cloudResourceName).exists())) {
			addResourcePair(localResourceName, cloudResourceName);
			
			boolean hasVideoThumb = false;
			String cloudVideoThumb = null;
			String localVideoThumb = null;
			if (cloudResourceName != null && cloudResourceName.endsWith(".mp4")) {
				cloudVideoThumb = getFileNameBody(cloudResourceName) + ".jpg";
				hasVideoThumb = true;
			}
			if (localResourceName != null && localResourceName.endsWith(".mp4")) {
				localVideoThumb = getFileNameBody(localResourceName) + ".jpg";
				hasVideoThumb = true;
			}
			if (hasVideoThumb) {
				addResourcePair(localVideoThumb, cloudVideoThumb);
			}
		}
	}
	
	/**
	 * The cover name is appended straight to the content storage path, so the file is found only
	 * if that path ends with a separator.
	 */
	private void deleteDirtyCover(int noteId) {
		File f = new File(FileUtils.getContentStoragePath() + "cover_" + noteId + ".jpg");
		f.delete();
	}

	/**
	 * Each local target file that exists is deleted first, so a stale copy does not remain before
	 * the download. A pair with an empty cloud path therefore only removes the local file.
	 */
	public List<String> getCloudFilePathListNeedDownload() {
		int size = mResourceList.size();
		StringBuilder sb = new StringBuilder();
		sb.append("in getCloudFilePathListNeedDownload(), cloudFilePathList :  { \n");
		List<String> cloudFilePathList = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			String localFilePath = mResourceList.get(i).first;
			String cloudFilePath = mResourceList.get(i).second;
			File localFile = new File(localFilePath);
			if (localFile.exists()) {
				localFile.delete();
			}

			if (cloudFilePath.isEmpty())
				continue;
			// convert cloudFilePath
			Log.d(TAG, "cloudFilePath = " + cloudFilePath);
			// Everything up to and including the marker folder name is cut off, and the remainder
			// is placed under a fixed remote root. For example, .../MarkerFolder/Resource/a.png
			// becomes the root followed by /Resource/a.png.
			int index = cloudFilePath.indexOf(".ZteNote")
					+ ".ZteNote".length();
			cloudFilePath = "/apps/zte/我的笔记"
					+ cloudFilePath.substring(index);

			cloudFilePathList.add(cloudFilePath);
			sb.append(cloudFilePath + "\n");
		}
		sb.append("}");
		
		Log.d(TAG, sb.toString());

		return cloudFilePathList;
	}

	/**
	 * The resource names come from the local database after the merge, and the HashSet removes
	 * duplicates. A name is queued when no file in the resource folder has a base name contained
	 * in it.
	 */
	private void doPairResourceFiles() {
		List<String> cloudResourceNames = getResourceNamesInDb(mLocalDb);
		String[] localResourceFileNames = new File(
				FileUtils.getResourceStoragePath()).list();
		Set<String> cloudDbResourceNames = new HashSet<String>();
		int i = 0;
		for (i = 0; i < cloudResourceNames.size(); i++) {
			cloudDbResourceNames.add(cloudResourceNames.get(i));
		}
		
		for (String cloudResourceFileName : cloudDbResourceNames) {
			for (i = 0; i < localResourceFileNames.length; i++) {
				String localResourceFileName = localResourceFileNames[i];
				// Matching uses containment of the local file's base name, not equality. For
				// example, the local file a.png has body a, which counts as found for any database
				// name containing a.
				if (cloudResourceFileName.contains(getFileNameBody(localResourceFileName))) {
					break;
				}
			}

			// The inner loop ends with i equal to the array length only when no local file
			// matched.
			if (i == localResourceFileNames.length) {
				addTrueResourcePair(cloudResourceFileName,
						cloudResourceFileName);
			}
		}

	}
	
	/**
	 * Cuts at the last dot: clip.mp4 gives clip, archive.tar.gz gives archive.tar, and a name with
	 * no dot comes back unchanged.
	 */
	private String getFileNameBody(String fileNameWithSuffixName) {
		int pos = fileNameWithSuffixName.lastIndexOf(".");
		if (pos != -1) {
			fileNameWithSuffixName = fileNameWithSuffixName.substring(0, pos);
		}
		
		return fileNameWithSuffixName;
	}

	/**
	 * Returns distinct resource names in query order. It returns null, not an empty list, when the
	 * table is empty or the query fails.
	 */
	private List<String> getResourceNamesInDb(SQLiteDatabase db) {
		Cursor cursor = null;
		try {
			cursor = query(db, DataSchema.ResourceTable.RESOURCE_CONTENT_URI,
					new String[] { "name" },
					null, null, null);
			
			if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
				return null;
			}
			List<String> names = new ArrayList<String>();
			do {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				// The contains check keeps one copy of each name; a set is built from this list
				// later anyway.
				if (!names.contains(name)) {
					names.add(name);
				}
			} while (cursor.moveToNext());
			
			return names;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// wallpaper parse
	private void addWallPaperPair(String cloudWallpaperName) {
		// Names that resolve outside the Wallpapers folder of either root, for example through ..
		// segments, are rejected before any path is built.
		if (!isWithinDir(mLocalDir + File.separator + "Wallpapers", cloudWallpaperName)
				|| !isWithinDir(mCloudDir + File.separator + "Wallpapers", cloudWallpaperName)) {
			Log.w(TAG, "ignore wallpaper name outside storage folder : " + cloudWallpaperName);
			return;
		}
		// Only names longer than three characters whose file is missing from wallpaper storage are
		// queued; the same relative path is used on both sides.
		if (cloudWallpaperName.length() > 3
				&& !(new File(FileUtils.getWallPaperStoragePath(), cloudWallpaperName)
						.exists())) {
			String fileName = "Wallpapers/" + cloudWallpaperName;
			String cloudFilePath = mCloudDir + File.separator + fileName;
			String localFilePath = mLocalDir + File.separator + fileName;
			mResourceList.add(Pair.create(localFilePath, cloudFilePath));
		}
	}

	// location parse
	private void addMapPair(String localMapName, String cloudMapName) {
		// The local and cloud names are checked against their own location folders, since an
		// update may pair an old local name with a new cloud name.
		if (!isWithinDir(mLocalDir + File.separator + "location", localMapName)
				|| !isWithinDir(mCloudDir + File.separator + "location", cloudMapName)) {
			Log.w(TAG, "ignore map name outside storage folder : " + cloudMapName);
			return;
		}
		// A pair is added when the cloud name is empty or its file is missing locally. With an
		// empty cloud name, the pair carries an empty cloud path, so the later download step only
		// removes the old local file.
		if (cloudMapName.isEmpty()
				|| !(new File(FileUtils.getLocationStoragePath(), cloudMapName)
						.exists())) {
			if ((localMapName != null && !localMapName.isEmpty())
					|| (cloudMapName != null && !cloudMapName.isEmpty())) {
				String localFilePath = mLocalDir + File.separator
						+ "location/" + localMapName;
				if (cloudMapName != null && !cloudMapName.isEmpty()) {
					String cloudFilePath = mCloudDir
							+ File.separator + "location/" + cloudMapName;
					mResourceList
							.add(Pair.create(localFilePath, cloudFilePath));
				} else {
					mResourceList.add(Pair.create(localFilePath, ""));
				}
			}
		}
	}

	// resource parse
	private void addResourcePair(String localResourceName, String cloudResourceName) {
		// A null cloud name passes the folder check and becomes an empty cloud path below.
		if (!isWithinDir(mLocalDir + File.separator + "Resource", localResourceName)
				|| !isWithinDir(mCloudDir + File.separator + "Resource", cloudResourceName)) {
			Log.w(TAG, "ignore resource name outside storage folder : " + cloudResourceName);
			return;
		}
		String localFilePath = mLocalDir + File.separator
				+ "Resource/" + localResourceName;
		if (cloudResourceName == null) {
			mResourceList.add(Pair.create(localFilePath, ""));
		} else {
			String cloudFilePath = mCloudDir + File.separator
					+ "Resource/" + cloudResourceName;
			mResourceList.add(Pair.create(localFilePath, cloudFilePath));
		}
	}

	/**
	 * Both paths are made canonical before comparing, so .. and links are resolved. For example,
	 * dir /x/Resource and name ../n.db give /x/n.db, which is rejected. A null name passes, and an
	 * IOException rejects it.
	 */
	private static boolean isWithinDir(String dir, String name) {
		if (name == null) {
			return true;
		}
		try {
			File base = new File(dir).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			// The separator is appended so that a sibling such as /x/ResourceOld does not pass as
			// inside /x/Resource.
			return target.equals(base)
					|| target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The row id is not copied, so the local database assigns a new one; note_id must already
	 * point at the local note.
	 */
	private ContentValues getContentValues(ResourceData.RESOURCE_DATA resource) {
		ContentValues values = new ContentValues();
		values.put("hash", resource.hash);
		values.put("name", resource.name);
		values.put("type", resource.type);
		values.put("size", resource.size);
		values.put("note_id", resource.note_id);
		return values;
	}
	
	/**
	 * The note id is joined into the selection string, not bound as an argument; the value is an
	 * int from the local table.
	 */
	private int deleteLocalResourcesByNoteId(int noteId) {
		return delete(mLocalDb, 
						DataSchema.ResourceTable.RESOURCE_CONTENT_URI,
						"note_id = " + noteId,
						null);
	}

	/**
	 * Reads from the cloud database, so noteId must be the cloud note's id, not the local one.
	 */
	public List<ResourceData.RESOURCE_DATA> getCloudResourceList(int noteId) {
		return getResourceList(mCloudDb,
						"note_id = " + noteId);
	}

	/**
	 * Returns null when the query finds no rows, and the cursor is closed on every path.
	 */
	public List<ResourceData.RESOURCE_DATA> getResourceList(SQLiteDatabase db, String where) {
		List<ResourceData.RESOURCE_DATA> resourceList = null;
		Cursor c = query(db, DataSchema.ResourceTable.RESOURCE_CONTENT_URI,
				new String[] { "_id",
						"hash",
						"name",
						"type",
						"size",
						"note_id" }, where, null,
				null);
		if (c != null && c.getCount() != 0 && c.moveToFirst()) {
			try {
				resourceList = new ArrayList<ResourceData.RESOURCE_DATA>();
				do {
					ResourceData.RESOURCE_DATA resource = new ResourceData.RESOURCE_DATA();
					resource.id = c.getInt(c
							.getColumnIndex("_id"));
					resource.hash = c.getString(c
							.getColumnIndex("hash"));
					resource.name = c.getString(c
							.getColumnIndex("name"));
					resource.type = c.getString(c
							.getColumnIndex("type"));
					resource.size = c.getString(c
							.getColumnIndex("size"));
					resource.note_id = c.getInt(c
							.getColumnIndex("note_id"));

					resourceList.add(resource);
				} while (c.moveToNext());
			} finally {
				c.close();
			}
		} else if (c != null) {
			c.close();
		}

		return resourceList;
	}

	// notebook parse
	private List<NotebookData.NOTEBOOK_DATA> getNoteBookList(
			SQLiteDatabase db) {
		// Reads every notebook row in table order, without a selection or sort.
		Cursor c = query(db, DataSchema.NotebookTable.NOTEBOOK_CONTENT_URI,
				new String[] { "_id",
						"title",
						"number",
						"cover",
						"sequence" }, null, null, null);
		try {
			List<NotebookData.NOTEBOOK_DATA> notebookList = new LinkedList<NotebookData.NOTEBOOK_DATA>();
			// A fresh cursor sits before the first row, so moveToNext visits each row, and an
			// empty table yields an empty list.
			while (c.moveToNext()) {
				NotebookData.NOTEBOOK_DATA notebook = new NotebookData.NOTEBOOK_DATA();

				notebook.id = c
						.getInt(c.getColumnIndex("_id"));
				notebook.title = c.getString(c
						.getColumnIndex("title"));
				notebook.number = c.getInt(c
						.getColumnIndex("number"));
				notebook.cover = c.getInt(c
						.getColumnIndex("cover"));
				notebook.sequence = c.getInt(c
						.getColumnIndex("sequence"));

				notebookList.add(notebook);
			}
			return notebookList;
		} finally {
			c.close();
		}
	}

	// query all notes in db
	public List<NotesData.NOTES_DATA> getNotesList(SQLiteDatabase db) {
		// Reads every note of the given database into NOTES_DATA, filling content_hash and uuid in
		// a way that depends on the schema version. It returns null, not an empty list, when the
		// table has no rows.
		Cursor c = null;
		try {
			String[] prj = { "_id",
					"title",
					"content",
					"created",
					"updated",
					"notebook",
					"drawable_src",
					"longitude",
					"latitude",
					"address",
					"map",
					"wallpaper",
					"size" };
			
			// Version 2 or lower reads the 13 base columns, and version 3 adds content_hash and
			// uuid for 15. Later versions query with a null projection, which returns every
			// column, including the reminder fields read below.
			String[] projection = null;
			if (db.getVersion() > 2) {
				projection = new String[prj.length + 2];
				System.arraycopy(prj, 0, projection, 0, prj.length);
				projection[prj.length] = "content_hash";
				projection[prj.length + 1] = "uuid";
				if (db.getVersion() > 3) {
					projection = null;
				}
			} else {
				projection = prj;
			}
			
			c = query(db, DataSchema.NotesTable.NOTES_CONTENT_URI,
					projection, null, null, null);

			if (c == null || c.getCount() == 0)
				return null;

			List<NotesData.NOTES_DATA> notesList = new LinkedList<NotesData.NOTES_DATA>();
			c.moveToFirst();

			do {
				NotesData.NOTES_DATA notes = new NotesData.NOTES_DATA();
				notes.id = c.getInt(c.getColumnIndex("_id"));
				notes.title = c.getString(c
						.getColumnIndex("title"));
				// Null title, map and wallpaper become empty strings, so callers can call equals
				// on them without a null check.
				if (notes.title == null)
					notes.title = "";
				notes.content = c.getString(c
						.getColumnIndex("content"));
				notes.created = c.getLong(c
						.getColumnIndex("created"));
				notes.updated = c.getLong(c
						.getColumnIndex("updated"));
				notes.notebook = c.getString(c
						.getColumnIndex("notebook"));
				notes.drawableSrc = c.getString(c
						.getColumnIndex("drawable_src"));
				notes.longitude = c.getInt(c
						.getColumnIndex("longitude"));
				notes.latitude = c.getInt(c
						.getColumnIndex("latitude"));
				notes.address = c.getString(c
						.getColumnIndex("address"));
				notes.map = c.getString(c
						.getColumnIndex("map"));
				if (notes.map == null) {
					notes.map = "";
				}
				notes.wallpaper = c.getString(c
						.getColumnIndex("wallpaper"));
				if (notes.wallpaper == null) {
					notes.wallpaper = "";
				}
				notes.size = c.getString(c.getColumnIndex("size"));
				
				if (db.getVersion() > 2) {
					notes.content_hash = c.getString(c
							.getColumnIndex("content_hash"));
					notes.uuid = c.getString(c
							.getColumnIndex("uuid"));
					if (db.getVersion() > 3) {
						notes.reminder = c.getLong(c.getColumnIndex("reminder"));
						notes.password = c.getInt(c.getColumnIndex("password"));
						notes.reminder_status = c.getInt(c.getColumnIndex("reminder_status"));
					}
				} else {
					// Before version 3 there is no stored hash, so one is computed from the
					// content bytes with FileUtils, and the uuid is left empty for the merge to
					// replace.
					String content = notes.content ;
					byte[] b = content.getBytes();
					byte[] m = FileUtils.messageDigest(b);
					notes.content_hash = FileUtils.mdByteToString(m);
					notes.uuid = "";
				}

				notesList.add(notes);
			} while (c.moveToNext());

			return notesList;
		} catch (Exception e) {
			Log.d("notelog", "e" + e.toString());
			// a failed read is no empty list: the parse fails, so no note is taken twice or lost
			throw new RuntimeException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Chooses the table from the URI code: 1 and 2 are notes, 3 and 4 are notebook, and 7 and 8
	 * are resource. Item URIs restrict to _id from the second path segment. Any other code throws
	 * IllegalArgumentException.
	 */
	private Cursor query(SQLiteDatabase db, Uri uri, String[] projection, 
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (NotepadProvider.sUriMatcher.match(uri)) {
		case 1:
			qb.setTables("notes");
			break;
		case 2:
			qb.setTables("notes");
			qb.appendWhere("_id=");
			qb.appendWhere(uri.getPathSegments().get(1));
			break;
		case 3:
			qb.setTables("notebook");
			break;
		case 4:
			qb.setTables("notebook");
			qb.appendWhere("_id=");
			qb.appendWhere(uri.getPathSegments().get(1));
			break;
		case 7:
			qb.setTables("resource");
			break;
		case 8:
			qb.setTables("resource");
			qb.appendWhere("_id=");
			qb.appendWhere(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registers the URI on the cursor so that observers of that URI are told of later changes.
		if (c != null) {
			c.setNotificationUri(mContext.getContentResolver(), uri);
		}

		return c;

	}

	/**
	 * The values are copied before inserting. Only list URIs with codes 1, 3 and 7 insert; any
	 * other URI returns -1 without touching the database. The second argument to db.insert is the
	 * column set to null when the values are empty.
	 */
	public long insert(SQLiteDatabase db, Uri uri, ContentValues initialValues) {
		long rowId = -1;
		ContentValues values;

		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		switch (NotepadProvider.sUriMatcher.match(uri)) {
		case 1: {
			rowId = db.insert("notes", "title",
					values);
			break;
		}
		case 3: {
			rowId = db.insert("notebook",
					"title", values);
			break;
		}
		case 7: {
			rowId = db.insert("resource",
					"hash", values);
			break;
		}
		}
		return rowId;
	}

	/**
	 * Item URIs with codes 2, 4 and 8 combine _id with any given selection joined by AND, for
	 * example _id=5 AND (title = 'x'); an unknown code throws.
	 */
	public int update(SQLiteDatabase db, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		int count;

		switch (NotepadProvider.sUriMatcher.match(uri)) {
		case 1:
			count = db.update("notes", values, selection,
					selectionArgs);
			break;
		case 2: {
			String noteId = uri.getPathSegments().get(1);
			count = db.update(
					"notes",
					values,
					"_id"
							+ "="
							+ noteId
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
									+ ')' : ""), selectionArgs);
			break;
		}
		case 3:
			count = db.update("notebook", values,
					selection, selectionArgs);
			break;
		case 4: {
			String notebookId = uri.getPathSegments().get(1);
			count = db.update(
					"notebook",
					values,
					"_id"
							+ "="
							+ notebookId
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
									+ ')' : ""), selectionArgs);
			break;
		}

		case 7:
			count = db.update("resource", values,
					selection, selectionArgs);
			break;
		case 8: {
			String resourceId = uri.getPathSegments().get(1);
			count = db.update(
					"resource",
					values,
					"_id"
							+ "="
							+ resourceId
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
									+ ')' : ""), selectionArgs);
			break;
		}

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	/**
	 * Follows the same URI-to-table mapping as update and returns the number of deleted rows; an
	 * unknown code throws IllegalArgumentException.
	 */
	public int delete(SQLiteDatabase db, Uri uri, String selection,
			String[] selectionArgs) {

		int count;
		switch (NotepadProvider.sUriMatcher.match(uri)) {
		case 1:
			count =  db.delete("notes", selection,
					selectionArgs);
			break;
		case 2: {
			String noteId = uri.getPathSegments().get(1);
			count =  db.delete(
					"notes",
					"_id"
							+ "="
							+ noteId
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
									+ ')' : ""), selectionArgs);
			break;
		}
		case 3:
			count = db.delete("notebook", selection,
					selectionArgs);
			break;
		case 4: {
			String notebookId = uri.getPathSegments().get(1);
			count =  db.delete(
					"notebook",
					"_id"
							+ "="
							+ notebookId
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
									+ ')' : ""), selectionArgs);
			break;
		}
		case 7:
			count =  db.delete("resource", selection,
					selectionArgs);
			break;
		case 8: {
			String resourceId = uri.getPathSegments().get(1);
			count =  db.delete(
					"resource",
					"_id"
							+ "="
							+ resourceId
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
									+ ')' : ""), selectionArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		return count;
	}
}
