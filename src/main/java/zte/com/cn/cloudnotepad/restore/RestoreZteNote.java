/*
 * Restores one note from a full note backup, with its attachment files, into the local "notes" and
 * "resource" tables. insertZteNote builds a note from the constructor's ContentValues and looks
 * for a local note with the same uuid. It inserts only when there is none or the two differ.
 * Before the insert, attachment, wallpaper and map files are found under the Restore folder and
 * passed to FileUtils.renameTo toward the account's folder. After a successful insert, one
 * resource row is added for each attachment. mDirectoryPath is shared state, filled by
 * getDirectoryPath and read by copyFile.
 */
package zte.com.cn.cloudnotepad.restore;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.backup.CloudDbParser;
import zte.com.cn.cloudnotepad.data.DataSchema;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.UserData;
import zte.com.cn.cloudnotepad.utils.FileUtils;
import zte.com.cn.cloudnotepad.utils.NoteUtils;

public class RestoreZteNote implements DataSchema{
	private SQLiteDatabase mDb;
	private ContentValues mValues;
	private Context mContext;
	/**
	 * Holds the subdirectory paths found by getDirectoryPath. The list is only ever appended to,
	 * so each copyFile call adds the tree's directories again after those from earlier calls.
	 */
	LinkedList<String> mDirectoryPath = new LinkedList<String>();
	LinkedList<String> mFilePath = new LinkedList<String>();
	
	public RestoreZteNote (Context context, SQLiteDatabase db ,ContentValues values){
		this.mDb = db;
		this.mValues = values;	
		this.mContext = context;
	}
	
	public Uri insertZteNote(){
		Uri ztenoteUri = null;
		NotesData.NOTES_DATA notesData = getNotesDataFromValues(mValues);
		CloudDbParser dbParser = new CloudDbParser(mContext);
		List<NotesData.NOTES_DATA> localList = dbParser.getNotesList(mDb);
		NotesData.NOTES_DATA localData = dbParser.findNoteByUuid(localList, notesData.uuid);
		// Either no local note has this uuid, or one does but isEqual reports a difference.
		if(localData==null||!dbParser.isEqual(localData, notesData)){
			if(localData!=null){
				// A different note sharing the uuid gets a new random uuid, so both rows can exist
				// side by side.
				notesData.uuid=UUID.randomUUID().toString();
			}
			 ContentValues newValues = getContentValues(notesData);
			 if(notesData.drawableSrc!=null){
				copyDrawableSrc(notesData.drawableSrc);
			 }
			 // Wallpaper and map values of length 1 or less are not copied; longer values are
			 // taken as file names.
			 if(notesData.wallpaper!=null&&notesData.wallpaper.length()>1)
				    copyWallpaperSrc(notesData.wallpaper);
			 if(notesData.map!=null&&notesData.map.length()>1)
				    copyMapSrc(notesData.map);
			    
				// File copying happens before this insert, so it is not undone when insert returns
				// -1 and no URI is produced.
				long rowId = mDb.insert("notes", "title", newValues);
				if(rowId>0){
				     ztenoteUri = ContentUris.withAppendedId(DataSchema.NotesTable.NOTES_CONTENT_URI, rowId);
					 mContext.getContentResolver().notifyChange(ztenoteUri, null);
					 notesData.id = (int)rowId;
					 // Resource rows need the new row id as note_id, so they can only be written
					 // after a successful insert.
					 if(notesData.drawableSrc!=null)
						insertResource(notesData.drawableSrc, notesData.id);
				}
		}
		return ztenoteUri;
	}
	
	private void copyMapSrc(String map){
		copyFile("location",map);
	}
	
	private void copyWallpaperSrc(String wallpaper){
		copyFile("Wallpapers",wallpaper);
	}
	private void copyDrawableSrc(String drawableSrc){
		// Each drawable_src entry starts with "<". Element 0 of the split is the text before the
		// first "<" and is skipped. An entry's file name runs up to "|": for "<a.mp4|123>" the
		// name is "a.mp4". Because its extension is ".mp4", a companion "a.jpg" is copied as well.
		String[] tempList = drawableSrc.split("<");
		for(int i=1;i<tempList.length;i++){
			String temp = tempList[i];
			
			temp = temp.substring(0,temp.indexOf("|"));
			Log.v("RestoreDebug","temp = "+temp);
			
			copyFile("Resource", temp);
			 if(temp.substring(temp.indexOf("."), temp.length()).equals(".mp4")){
				 copyFile("Resource", temp.substring(0,temp.indexOf("."))+".jpg");
			 }
		}
	}
	
	private void copyFile(String type,String name){
		String srcpath,destpath;
		// The search starts at <phone storage>/Restore and covers every directory level below it.
		String path = NoteApp.getInstance().getPhoneStoragePath()+"/"+"Restore";
		getDirectoryPath(path);
		for(int i=0;i<mDirectoryPath.size();i++){
			// A directory is chosen when its path ends with type, such as "Resource", and a file
			// when its name ends with name. The first match in list order wins, and the method
			// returns after one renameTo.
			if(mDirectoryPath.get(i).endsWith(type)){
				File file = new File(mDirectoryPath.get(i));
				String[] fileList = file.list();
				for(int j=0;j<fileList.length;j++){
					if(fileList[j].endsWith(name)){
						// The destination is <phone storage>/<account_user_id>/<type>, using an
						// empty account id when none is stored.
						String accountUid = PreferenceManager.getDefaultSharedPreferences(mContext)
				                .getString("account_user_id","");
						srcpath = mDirectoryPath.get(i);
					    destpath = NoteApp.getInstance().getPhoneStoragePath()+"/"+accountUid+"/"+type;
						Log.d("RestoreDebug","srcpath"+srcpath+"/"+fileList[j]);
						Log.d("RestoreDebug","destpath"+destpath+"/"+fileList[j]);
						FileUtils.renameTo(srcpath+"/"+fileList[j], destpath+"/"+fileList[j]);
						return;
					}
					
				}
			}
		}
	}
	
	private NotesData.NOTES_DATA getNotesDataFromValues(ContentValues values){
		NotesData.NOTES_DATA notesData = new NotesData.NOTES_DATA();
		notesData.title = values.getAsString("title");
		notesData.content = values.getAsString("content");
		 // Missing created and updated times default to now, and a missing notebook defaults to
		 // the default_notebook string. Longitude, latitude, password and reminder default to 0,
		 // and map and wallpaper default to "".
		 notesData.created = ((values.getAsLong("created")==null) ?
			    System.currentTimeMillis() : values.getAsLong("created")); 
		 notesData.updated =((values.getAsLong("updated")==null) ?
				 System.currentTimeMillis() : values.getAsLong("updated")); 
		 
		 notesData.notebook = (values.getAsString("notebook")==null) ?
				 mContext.getResources().getString(R.string.default_notebook) :values.getAsString("notebook");
		 
		 notesData.drawableSrc = values.getAsString("drawable_src");
		 notesData.longitude = (values.getAsInteger("longitude")==null) ? 
				 0 : values.getAsInteger("longitude");
		 notesData.latitude = (values.getAsInteger("latitude")==null) ?
				 0 : values.getAsInteger("latitude");
		 notesData.address = values.getAsString("address");
		 notesData.map = (values.getAsString("map")==null) ?
				 "" : values.getAsString("map");
		 
		 notesData.wallpaper = (values.getAsString("wallpaper")==null) ?
				 "" : values.getAsString("wallpaper");
		 notesData.size = values.getAsString("size");
	     notesData.content_hash = values.getAsString("content_hash");
	     // The backup's uuid and content_hash are kept as they are, whereas RestoreNotePad
	     // generates both.
	     notesData.uuid = values.getAsString("uuid");
	     notesData.password=(values.getAsInteger("password")==null)
	    		 ? 0 :values.getAsInteger("password");
	     notesData.reminder = (values.getAsLong("reminder")==null)
	    		 ? 0 :values.getAsLong("reminder");
		return notesData;
	}
	
	private ContentValues getContentValues(NotesData.NOTES_DATA notesData){
		ContentValues values = new ContentValues();
		values.put("title", notesData.title);
		values.put("content",notesData.content);
		values.put("created", notesData.created);
		values.put("updated", notesData.updated);
		values.put("notebook", notesData.notebook);
		values.put("drawable_src", notesData.drawableSrc);
		values.put("longitude" , notesData.longitude);
		values.put("latitude", notesData.latitude);
		values.put("address", notesData.address);
		values.put("map", notesData.map);
		values.put("wallpaper", notesData.wallpaper);
		values.put("size", notesData.size);
    	values.put("content_hash",notesData.content_hash);
	    values.put("uuid", notesData.uuid);
	    UserData userdata = new UserData(mContext);
        String password = userdata.getPassword();
	    // The password value is written only when UserData reports a password; otherwise the
	    // column is left out of the insert.
	    if(password!=null)
	    		values.put("password", notesData.password);
	    values.put("reminder", notesData.reminder);
		return values;
	}
	
	private void insertResource(String drawableSrc,int id){
		LinkedList<String> mResourceFileNameList = new LinkedList<String>();
		NoteUtils.resolveResourceString(drawableSrc,mResourceFileNameList);
		for(int i=0;i<mResourceFileNameList.size();i++){
			// For an entry such as "<abc.jpg|2048>", hash is "abc" (after the first character, up
			// to the first "."). Name is "abc.jpg" (up to "|"), and size is "2048" (after "|", up
			// to the last character).
			String hash = mResourceFileNameList.get(i).substring(1, mResourceFileNameList.get(i).indexOf("."));
			String name = mResourceFileNameList.get(i).substring(1,mResourceFileNameList.get(i).indexOf("|"));
			String fileSize = mResourceFileNameList.get(i).substring(mResourceFileNameList.get(i).indexOf("|")+1,mResourceFileNameList.get(i).length()-1);
			ContentValues resourceValues = new ContentValues();
			resourceValues.put("hash", hash);
			resourceValues.put("name", name);
			resourceValues.put("size",fileSize);
			resourceValues.put("note_id",id);
			long resourceRowId = mDb.insert("resource", "hash", resourceValues);
			if(resourceRowId>0){
				Uri resourceUri = ContentUris.withAppendedId(DataSchema.ResourceTable.RESOURCE_CONTENT_URI, resourceRowId);
				mContext.getContentResolver().notifyChange(resourceUri, null);
			}
	   }
		
	}
	

/**
 * Walks the tree depth-first, appending each subdirectory's full path to mDirectoryPath before
 * descending into it. Plain files are ignored.
 */
private void getDirectoryPath(String path){
		
		String name; 
        
     
		File file =new File(path); 
		String fileList[] = file.list();
		// File.list returns null when the path is not a readable directory; that case and an empty
		// directory both end this branch.
		if(fileList==null||fileList.length==0){
			return;
		}
		else{
			for(int i =0;i<fileList.length;i++){
				File newfile =new File(file, fileList[i]); 
				if(newfile.isDirectory()) 
	            { 
                    name = newfile.getPath(); 
                  
                    mDirectoryPath.add(name); 
                   
                    getDirectoryPath(newfile.getPath()); 
                }     
			} 
		}
        return ;     

	}	

}
