/*
 * Restores one note from a plain notepad backup into the local "notes" table, unless an equal note
 * already exists. insertNotePad turns the constructor's ContentValues into a note through
 * getNotesData and compares it with each note that CloudDbParser lists from the same database. If
 * there is no match, it adds a content hash and a new uuid, writes the row through
 * getContentValues and notifies observers of the new note URI.
 */
package zte.com.cn.cloudnotepad.restore;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.backup.CloudDbParser;
import zte.com.cn.cloudnotepad.data.DataSchema;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.FileUtils;

public class RestoreNotePad implements DataSchema{
	private SQLiteDatabase mDb;
	private ContentValues mValues;
	private Context mContext;
	
	public RestoreNotePad (Context context, SQLiteDatabase db ,ContentValues values){
		this.mDb = db;
		this.mValues = values;	
		this.mContext = context;
	}
	
	public Uri insertNotePad(){
		Uri notepadUri = null;
		NotesData.NOTES_DATA notesData = getNotesData(mValues);
		CloudDbParser dbParser = new CloudDbParser(mContext);
		List<NotesData.NOTES_DATA> localList = dbParser.getNotesList(mDb);
		// A null list from the parser counts as having no local notes, so the note is inserted.
		if(localList !=null && checkNoteExist(localList,notesData))
			return null;
		else{
			 // The hash is taken over the wrapped content string built by getContentString, not
			 // the raw "note" text, so it matches what is stored in the content column.
			 notesData.content_hash=FileUtils.mdByteToString(FileUtils.messageDigest(notesData.content.getBytes()));
	    	 notesData.uuid=UUID.randomUUID().toString();
	    	ContentValues newValues = getContentValues(notesData);
			// SQLiteDatabase.insert returns -1 on failure; the URI then stays null and no change
			// notification is sent.
			long rowId = mDb.insert("notes", "title", newValues);
			if(rowId>0){
			     notepadUri = ContentUris.withAppendedId(DataSchema.NotesTable.NOTES_CONTENT_URI, rowId);
				 mContext.getContentResolver().notifyChange(notepadUri, null);
				 notesData.id = (int)rowId;
			}
			Log.d("RestoreDebug","notepadUri"+notepadUri);

		}
		return notepadUri;
	}
	
	private NotesData.NOTES_DATA getNotesData(ContentValues values){
		NotesData.NOTES_DATA notesData = new NotesData.NOTES_DATA();
		notesData.title = values.getAsString("title");
		// The backup's plain "note" text is wrapped as a single "text" control at index 0 before
		// it is stored.
		notesData.content = getContentString(values.getAsString("note"));
		notesData.created = ((values.getAsLong("created")==null) ?
			    System.currentTimeMillis() : values.getAsLong("created"));
		notesData.updated = ((values.getAsLong("modified")==null) ?
				System.currentTimeMillis() : values.getAsLong("modified"));
		// Every note restored this way goes into the notebook named by the notepad_notes string,
		// with wallpaper "1".
		notesData.notebook = mContext.getResources().getString(R.string.notepad_notes);
		notesData.wallpaper = "1";
		notesData.size = getSizeString(values.getAsString("title"),values.getAsString("note"));
		return notesData;
	}
	
	private ContentValues getContentValues(NotesData.NOTES_DATA notesData){
		ContentValues values = new ContentValues();
		values.put("title", notesData.title);
		values.put("content",notesData.content);
		values.put("created", notesData.created);
		values.put("updated", notesData.updated);
		values.put("notebook", notesData.notebook);
		values.put("map", "");
		values.put("wallpaper", notesData.wallpaper);
		values.put("size", notesData.size);
    	values.put("content_hash",notesData.content_hash);
	    values.put("uuid", notesData.uuid);
		return values;
	}
	
	private boolean checkNoteExist(List<NotesData.NOTES_DATA> localList,NotesData.NOTES_DATA notesData){
		for(int i=0;i<localList.size();i++){
			NotesData.NOTES_DATA localData = localList.get(i);
			if(notesData.title.equals(localData.title)&&
					notesData.content.equals(localData.content) && localData.address==null){
				return true;
			}
		}
		return false;
	}
	
	private String getContentString(String content){
		ControlsUtils mControlsUtils=new ControlsUtils();
		ControlsUtils.CONTROL_DATA controlData = ControlsUtils.setControlData("text", content,"","","");
		mControlsUtils.insertControl(controlData, 0);
		return mControlsUtils.getControlsString();
	}
	
	private String getSizeString(String title, String content){
		int size = 0;
		// Each character counts as two bytes, and the total has a floor of 100. For example, title
		// "Hi" and note "abc" give 4+6=10, raised to 100, while 30 and 40 characters give 140. The
		// raw note text is used here, not the wrapped content.
		size += 2*title.length();
		size += 2*content.length();
		if(size<100)
			size = 100;
    	 return FileUtils.convertFileSize(size);
	}
}
