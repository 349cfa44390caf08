/*
 * Loads notes from the notes content provider into NOTES_DATA records and builds grouped views of
 * them for display. initNoteGroup queries every note in a chosen sort order, filters the notes by
 * notebook and optional search text, and files each one under a key derived from the sort index:
 * the update date, the pinyin of the title, or a location label from the address JSON. The group
 * map, the ordered title list and the per-group count map are shared state that resetNotesData
 * clears before each rebuild, while getSortListByOrder fills a flat list and counts instead. The
 * remaining methods are one-shot queries, inserts, updates and deletes keyed by note id, plus
 * reminder scans that mark past reminders with status -1.
 */
package zte.com.cn.cloudnotepad.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.DataFormatUtils;
import zte.com.cn.cloudnotepad.utils.StringUtils;

/**
 * NotesData
 * 
 * Recording the data of a group of notes
 *
 */
public class NotesData implements DataSchema{
	private static final String TAG = "NotesData";

	/**
	 * Base columns read by getNotesData. PROJECTION_NOTE extends them with five more, so a column
	 * added here or in the static block must also be read there. Order does not matter because
	 * getNotesData looks each column up by name.
	 */
	private static String[] PROJECTION_NO_UUID = new String[] {
        	"_id",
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
        	"size"
        };
	
	/**
	 * Sized for the base columns plus the five slots that the static block below fills; an
	 * unfilled slot would stay null.
	 */
	private static String[] PROJECTION_NOTE = new String[PROJECTION_NO_UUID.length+5] ;
		
	static {
		// Copies the 13 base columns to the front, so the next five assignments fill indices 13 to
		// 17.
		System.arraycopy(PROJECTION_NO_UUID, 0, PROJECTION_NOTE, 0, PROJECTION_NO_UUID.length);
		PROJECTION_NOTE[PROJECTION_NO_UUID.length] = "content_hash";
		PROJECTION_NOTE[PROJECTION_NO_UUID.length+1] = "uuid";
		PROJECTION_NOTE[PROJECTION_NO_UUID.length+2] = "reminder";
		PROJECTION_NOTE[PROJECTION_NO_UUID.length+3] = "password";
		PROJECTION_NOTE[PROJECTION_NO_UUID.length+4] = "reminder_status";
	}
	
	//group key -> notes of that group
	public HashMap<String, ArrayList<NOTES_DATA>> mNoteDateGroupMap = new HashMap<String, ArrayList<NOTES_DATA>>();
	/**
	 * Group keys in first-seen order, which follows the query's sort order; sortGroupTitleList
	 * reorders this list for title and location grouping.
	 */
	public ArrayList<String> mNoteDateGroupListTitle = new ArrayList<String>();
	/**
	 * Count per group key, stored as a decimal string, e.g. "3" for a key holding three notes; it
	 * is read back with Integer.valueOf before each increment.
	 */
	public HashMap<String, String> mNoteDateGroupNumberMap = new HashMap<String, String>();
	/**
	 * Flat result of getSortListByOrder; initNoteGroup and resetNotesData leave it untouched.
	 */
	public ArrayList<NOTES_DATA> mNoteDateList = new ArrayList<NOTES_DATA>();

	/**
	 * Number of notes accepted by the latest build, through either addNoteData2Group or
	 * addNoteData2List.
	 */
	public int mTotalNumber = 0;
	private Context mContext;

	public NotesData(Context context){
		this.mContext = context;
	}

	/**
	 * One note row as read from the provider. getNotesData never sets resources, so it stays null
	 * unless a caller fills it.
	 */
	public static class NOTES_DATA{
		public int id;
		public String title;
		public String content;
		public long created;
		public long updated;
		public String notebook;
		public String drawableSrc;
		public int longitude;
		public int latitude;
		public String address;
		public String map;
		public String wallpaper;
		public String size;
		public String content_hash;
		public String uuid;
		public long reminder;
		public int password;
		public int reminder_status;
		public List<ResourceData.RESOURCE_DATA> resources;

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append("NOTES_DATA : { ");
		strBuilder.append("id = " + this.id)
				  .append(", title = " + this.title)
				  .append(", content = " + this.content)
				  .append(", created = " + this.created)
				  .append(", updated = " + this.updated)
				  .append(", notebook = " + this.notebook)
				  .append(", drawableSrc = " + this.drawableSrc)
				  .append(", longitude = " + this.longitude)
				  .append(", latitude = " + this.latitude)
                  .append(", address = " + this.address)
                  .append(", map = " + this.map)
                  .append(", wallpaper = " + this.wallpaper)
                  .append(", size = " + this.size);
		strBuilder.append(", content_hash = " + this.content_hash)
                  .append(", uuid = " + this.uuid)
				  .append(", reminder = " + this.reminder)
                  .append(", password = " + this.password)
                  .append(", reminder_status = " + this.reminder_status);
		// Prints "resource = null" or "resource = []" when there is nothing to list; otherwise
		// each resource is appended with a trailing separator.
		if(this.resources == null || this.resources.size() == 0) {
			strBuilder.append(", resource = " + this.resources);
		} else {
			for (Iterator<ResourceData.RESOURCE_DATA> iter = this.resources.iterator(); iter.hasNext(); ) {
				strBuilder.append(iter.next() + " , ");
			}
		}
		strBuilder.append(" } ");
		return strBuilder.toString();
	}
	}
	/**
	 * Maps sortOrderIndex 0 or 1 to the formatted date of the last update, 2 to the pinyin of the
	 * title, and 3 to the location label; any other index yields a null key.
	 */
	public String getGroupKey(NOTES_DATA noteData , int sortOrderIndex){
		String key = null;
		if ((sortOrderIndex == 0) || (sortOrderIndex == 1)){
			key = DataFormatUtils.formatYearMonthDayString(mContext, noteData.updated);
		}else if (sortOrderIndex == 2){
			key = StringUtils.getPinYin(noteData.title);
		}else if (sortOrderIndex == 3){
			key = getAddressKey(noteData.address);
		}
		return key;
	}
	
	/**
	 * Falls back to the no_location text for a null address, for unparsable JSON, for a Marker
	 * that is not an object or has no city, and for JSON with neither key. A "Route" entry wins
	 * over "Marker". Example: {"Marker":{"city":"X"}} yields "X".
	 */
	private String getAddressKey(String address){
		String key = null;
		if (address == null) {
			key = mContext.getText(R.string.no_location).toString();
		} else {
			try {
				JSONObject jsonObj = new JSONObject(address);
				
				// Set before the key checks so that a parsed object without a Route or a usable
				// Marker still gets a label.
				key = mContext.getText(R.string.no_location).toString();
				if (jsonObj.has("Route")) {
					key = mContext.getText(R.string.location_route).toString();
				} else if (jsonObj.has("Marker")) {
					
					JSONObject jsonMarker = jsonObj.getJSONObject("Marker");
					
					if (jsonMarker.has("city")) {
						key = jsonMarker.getString("city");
					}
				}
			} catch (JSONException e) {
				key = mContext.getText(R.string.no_location).toString();
			}				
		}
		
		return key;
	}

		/**
		 * Keeps the three group structures in step. A new key gets a one-note list, a title entry
		 * and a count of "1"; an existing key appends the note and bumps its count, so the title
		 * list never holds duplicates.
		 */
		private void setNoteDateGroupList(NOTES_DATA noteData,String key){
		if (mNoteDateGroupMap.containsKey(key)){
			mNoteDateGroupMap.get(key).add(noteData);  //data group
			int groupNumber = Integer.valueOf(mNoteDateGroupNumberMap.get(key))+1;
			mNoteDateGroupNumberMap.put(key, Integer.toString(groupNumber));
		}
		else{
			ArrayList<NOTES_DATA> list = new ArrayList<NOTES_DATA>();
			list.add(noteData);
			mNoteDateGroupMap.put(key, list);  //data group Map
			mNoteDateGroupListTitle.add(key);  //title group
			mNoteDateGroupNumberMap.put(key, "1");
		}
	}

	/**
	 * A null notebook accepts every note. Otherwise only notes whose notebook equals it exactly
	 * are accepted, and notes with a null notebook are skipped.
	 */
	public void addNoteData2Group(String notebook, NOTES_DATA noteData, int sortOrderIndex){
		String key;
		if(notebook==null || (noteData.notebook!=null && noteData.notebook.equals(notebook))){
			key = getGroupKey(noteData,sortOrderIndex);
			setNoteDateGroupList(noteData,key);
			mTotalNumber++;
		}
	}

	/**
	 * Leaves mNoteDateList alone; getSortListByOrder clears that list itself.
	 */
	public void resetNotesData() {
		mNoteDateGroupMap.clear() ;
		mNoteDateGroupListTitle.clear() ;
		mNoteDateGroupNumberMap.clear() ;
		mTotalNumber = 0 ;
	}

	/**
	 * Clears the groups first, so a query that fails at once leaves them empty rather than stale.
	 * An exception partway through returns early, keeping the groups built so far and skipping the
	 * title sort.
	 */
	private void initNoteGroup(String notebook, int sortOrderIndex, String searchStr){  //get all the note data and put it into the group map and the group title list.
		NOTES_DATA noteData = null;
		Cursor cursor = null;
		boolean bAddThisData;
		
		resetNotesData();

		try{     //select the data from the database by the order
			// Fetches every note. Notebook and search filtering happen per row in Java, not in the
			// query.
			cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI ,PROJECTION_NOTE , null, null, getSortOrder(sortOrderIndex));			
			while(cursor.moveToNext()){
				bAddThisData = true;
				noteData = getNotesData(cursor);

				if (searchStr !=null ) {
					bAddThisData = isSearchResult(noteData, searchStr);
				}

				if (bAddThisData) {
				    addNoteData2Group(notebook, noteData, sortOrderIndex);
				}
			}
		}catch(Exception e){
			return;
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		
		// Indices 0 and 1 keep the date keys in query order; title and location keys are reordered
		// by the collator.
		if (sortOrderIndex>1)
			sortGroupTitleList();  //titles sorted with the collator
	}
	
	public void getSearchNoteDateGroupList(String notebook, int sortOrderIndex, String searchStr) {
	    initNoteGroup(notebook, sortOrderIndex, searchStr);
	}
	
	/**
	 * Checks the title first. Otherwise it parses the stored content into controls and checks only
	 * the controls whose type is "text", so other control types are never searched. Matching is
	 * case-sensitive; for example, a search for "plan" does not match the title "Plan" and
	 * succeeds only if some text control contains "plan".
	 */
	private boolean isSearchResult(NOTES_DATA noteData, String searchStr) {
		boolean bSearchResult = false;
		String str = "";
		ControlsUtils items;
            
		if (noteData.title.contains(searchStr)) {
			bSearchResult = true;
		} else {
			items = new ControlsUtils();
			items.setControls(noteData.content);
			
			for(int index = 0; index < items.getControlsSize(); index++) {                      
					if(items.getControlData(index).type.equals("text")) {
						    str = items.getControlData(index).content;
						    
						    if (str.contains(searchStr))
						    	bSearchResult = true;
					}
			}
			// Clears the parsed controls after the scan.
			items.resetControls();
		}
	    
	    return bSearchResult;	    
	}

	/**
	 * Rebuilds the groups with no search filter.
	 */
	public void getNotebookDataGroupList(String notebook, int sortOrderIndex){
		initNoteGroup(notebook, sortOrderIndex, null);  //get the Group Map and Title.
	}

	
	/**
	 * Same as getNotebookDataGroupList.
	 */
	public void getNotebookGroupList(String notebook, int sortOrderIndex) {
		getNotebookDataGroupList(notebook, sortOrderIndex);
	}
	
	/**
	 * Orders group titles with the collator but places the no_location and no_tags labels last,
	 * with the route label just before them. For example, comparing route with no_location returns
	 * -1 in either argument order, so route stays ahead.
	 */
	private class AlphaComparator implements Comparator<String> {
		/**
		 * Collator for the default locale, created once per comparator.
		 */
		private final Collator sCollator = Collator.getInstance();

		@Override
		public final int compare(String a, String b) {
			if(a.equals(mContext.getText(R.string.no_location))
					|| a.equals(mContext.getText(R.string.no_tags))) {
				return 1;
			}
			
			if(b.equals(mContext.getText(R.string.no_location))
					|| b.equals(mContext.getText(R.string.no_tags))){
				return -1;
			}
			
			if (a.equals(mContext.getText(R.string.location_route))) {
				return 1;
			} else if (b.equals(mContext.getText(R.string.location_route))) {
				return -1;
			} else {
				return sCollator.compare(a, b);
			}
		}
	}
	
	/**
	 * initNoteGroup calls this only for sort indices above 1; it is public, so other code can
	 * re-sort the titles after changing them.
	 */
	public void sortGroupTitleList(){    //sort the Group Title list in the Collator type.
		Comparator<String> cmp = new AlphaComparator();
		Collections.sort(mNoteDateGroupListTitle, cmp);
	}

	/**
	 * Indexes the SortOrder array from DataSchema. An index outside that array throws, and inside
	 * initNoteGroup that throw lands in the catch, leaving the groups empty.
	 */
	private String getSortOrder(int sortOrderIndex){
		return SortOrder[sortOrderIndex];
	}

	/**
	 * Queries the single-row URI built from the id. Returns null when the row is missing or the
	 * query throws, including when the resolver returns no cursor.
	 */
	public NOTES_DATA getNotesData(int noteId){
		NOTES_DATA noteData = null;
		Uri uri = ContentUris.withAppendedId(DataSchema.NotesTable.NOTES_CONTENT_URI, noteId);
		Cursor cursor = null;

		try{
			cursor = mContext.getContentResolver().query(uri,PROJECTION_NOTE, null, null, null);
			if (cursor.moveToFirst())
				noteData = getNotesData(cursor);
		}catch (Exception e){
			return null;
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
	
		return noteData;
	}

	/**
	 * Reads each column by name, so the cursor must cover PROJECTION_NOTE or a projection with the
	 * same columns; resources is left null.
	 */
	private NOTES_DATA getNotesData(Cursor cursor){
		NOTES_DATA notesData = new NOTES_DATA();
		notesData.id = cursor.getInt(cursor.getColumnIndex("_id"));
		notesData.title = cursor.getString(cursor.getColumnIndex("title"));
		notesData.content= cursor.getString(cursor.getColumnIndex("content"));
		notesData.created= cursor.getLong(cursor.getColumnIndex("created"));
		notesData.updated = cursor.getLong(cursor.getColumnIndex("updated"));
		notesData.notebook= cursor.getString(cursor.getColumnIndex("notebook"));
		notesData.drawableSrc = cursor.getString(cursor.getColumnIndex("drawable_src"));
		notesData.longitude= cursor.getInt(cursor.getColumnIndex("longitude"));
		notesData.latitude= cursor.getInt(cursor.getColumnIndex("latitude"));
		notesData.address= cursor.getString(cursor.getColumnIndex("address"));
		notesData.map= cursor.getString(cursor.getColumnIndex("map"));
		notesData.wallpaper = cursor.getString(cursor
				.getColumnIndex("wallpaper"));
		notesData.size= cursor.getString(cursor.getColumnIndex("size"));
		notesData.content_hash= cursor.getString(cursor.getColumnIndex("content_hash"));
		notesData.uuid= cursor.getString(cursor.getColumnIndex("uuid"));
		notesData.reminder= cursor.getLong(cursor.getColumnIndex("reminder"));
		notesData.password= cursor.getInt(cursor.getColumnIndex("password"));
		notesData.reminder_status= cursor.getInt(cursor.getColumnIndex("reminder_status"));

		return notesData;
	}

	/**
	 * Returns the new row id parsed from the URI of the inserted row, or 0 if the insert or the
	 * parsing throws.
	 */
	public int saveNoteData(ContentValues values){
		Uri noteUri;
		int noteId = 0 ;
		
		try{
			noteUri = mContext.getContentResolver().insert(DataSchema.NotesTable.NOTES_CONTENT_URI, values);
			noteId = (int) ContentUris.parseId(noteUri);
		}catch(Exception e){
		}
		
		return noteId ;
	}
	
	/**
	 * Addresses one row by appending the id to the notes URI. Exceptions are caught, and the
	 * number of updated rows is not returned.
	 */
	public void updateNoteData(int noteId, ContentValues values) {
		Uri uri = ContentUris.withAppendedId(DataSchema.NotesTable.NOTES_CONTENT_URI, noteId);
		
		try {
			mContext.getContentResolver().update(uri, values, null, null);
		} catch(Exception e) {
			
		}
	}

	/**
	 * Deletes the single row for the id; exceptions are caught and nothing is returned.
	 */
	public void deleteNoteData(int noteId){
		Uri uri = ContentUris.withAppendedId(DataSchema.NotesTable.NOTES_CONTENT_URI, noteId);

		try{
			mContext.getContentResolver().delete(uri , null , null);
		}catch(Exception e){
		}
	}

	/**
	 * Passes the notebook name as a bound selection argument. Returns an empty list when no note
	 * matches and null when the query throws.
	 */
	public ArrayList<NOTES_DATA> getByNoteBookName(String notebook) {
		ArrayList<NOTES_DATA> noteList = null;
		Cursor cursor = null;
		NOTES_DATA noteData = null;
		
		try {
			cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI, PROJECTION_NOTE, "notebook= ?", new String[]{notebook}, null);

			noteList = new ArrayList<NOTES_DATA>();
			
			while(cursor.moveToNext()) {
				noteData = getNotesData(cursor);
				noteList.add(noteData);				
			}
			}catch(Exception e) {
			noteList = null;
		} finally {
			if(cursor != null) {  
				cursor.close();
			}
		}

		return noteList;		
	}

	/**
	 * Scans the notes whose reminder is nonzero. Each reminder at or before now is marked expired
	 * with reminder_status -1, skipping rows already at -1. It returns the id of the earliest
	 * future reminder, or 0 when none exists or the scan throws. Example: now = 100 with reminders
	 * 50, 300 and 200 marks the 50 note as -1 and returns the id of the 200 note.
	 */
	public int getEarliestReminderId(){	    
	    long earliestReminder = 0L;
	    int id = 0;
	    Cursor cursor = null;
	    NOTES_DATA noteData = null;
	    // Built once and reused for every expired row.
	    ContentValues values=new ContentValues();
	    values.put("reminder_status", -1);
	    
	    long now = System.currentTimeMillis();	    
	    try {
		cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI, PROJECTION_NOTE, "reminder!= 0", null, null);

		while(cursor.moveToNext()) {
			noteData = getNotesData(cursor);
			//reminders already in the past are marked as expired
			if(noteData.reminder<=now){
			    if (noteData.reminder_status!=-1)
				updateNoteData(noteData.id, values);
			    continue;    
			}
			
			// A value of 0 means no candidate is held yet. Every reminder that reaches this point
			// is later than now, so it is never 0 itself.
			if(earliestReminder==0) {
				earliestReminder = noteData.reminder;
				id = noteData.id;			  
			} else if(noteData.reminder < earliestReminder) {				
			    earliestReminder = noteData.reminder;
			    id = noteData.id;
			}
		}
		Log.d("dev_alpha","EarliestReminderId="+id);
	    } catch (Exception e) {
		Log.d("dev_alpha","getEarliestReminderId Exception ="+e);
		return 0;
	    }
	    finally{
		if(cursor!=null)
		    cursor.close();
	    }
	    return id;
	}
	
	/**
	 * Collects the wallpaper value of every note, one entry per row, keeping nulls and duplicates;
	 * returns null if the query throws.
	 */
	public List<String> getWallPaperList(){
		NOTES_DATA noteData = null;
		Cursor cursor = null;
		ArrayList<String> nameList = new ArrayList<String>();
		
		try{
			cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI , PROJECTION_NOTE, null, null, null);
			while(cursor.moveToNext()){
				noteData = getNotesData(cursor);
				nameList.add(noteData.wallpaper);
			}
		}catch (Exception e){
			return null;
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		return nameList;
	}

	/**
	 * Same as getWallPaperList but collects the map column.
	 */
	public List<String> getMapList(){
		NOTES_DATA noteData = null;
		Cursor cursor = null;
		ArrayList<String> nameList = new ArrayList<String>();
		
		try{
			cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI , PROJECTION_NOTE, null, null, null);
			while(cursor.moveToNext()){
				noteData = getNotesData(cursor);
				nameList.add(noteData.map);
			}
		}catch (Exception e){
			return null;
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		return nameList;
		}

	/**
	 * Collects every note id as a decimal string, e.g. 42 becomes "42"; returns null if the query
	 * throws.
	 */
	public List<String> getIdList() {
		NOTES_DATA noteData = null;
		Cursor cursor = null;
		ArrayList<String> nameList = new ArrayList<String>();
		
		try{
			cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI , PROJECTION_NOTE, null, null, null);
			while(cursor.moveToNext()){
				noteData = getNotesData(cursor);
				nameList.add("" + noteData.id);
			}
		}catch (Exception e){
			return null;
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		return nameList;		
	}
	
	/**
	 * Fills the flat list in sort order 0 using the same notebook and search filters as
	 * initNoteGroup, counting notes per date key; the group map and titles are not touched. A
	 * failure keeps whatever rows were added before it.
	 */
	public void getSortListByOrder(String notebook, String searchStr) {
		NOTES_DATA noteData = null;
		Cursor cursor = null;
		boolean bAddThisData;

		mNoteDateList.clear();
		
		mNoteDateGroupNumberMap.clear() ;
		mTotalNumber = 0 ;
		
		try{     //select the data from the database by the order
			cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI ,PROJECTION_NOTE , null, null, getSortOrder(0));			
			while(cursor.moveToNext()){
				bAddThisData = true;
				noteData = getNotesData(cursor);
				
				if (searchStr != null) {
					bAddThisData = isSearchResult(noteData, searchStr);
				}
				
				if (bAddThisData) {
				    addNoteData2List(notebook, noteData);
				}
			}
		}catch(Exception e){
			
		}finally{
			if(cursor!=null)
				cursor.close();
		}
	}
	
	/**
	 * Uses the index-0 key, the update date, so the per-key counts match a date grouping even
	 * though the notes go into one flat list.
	 */
	private void addNoteData2List(String notebook, NOTES_DATA noteData) {
		
		String key;
		int groupNumber;
		if(notebook==null  || (noteData.notebook!=null && noteData.notebook.equals(notebook))){
			
			key = getGroupKey(noteData, 0);
			
			if (mNoteDateGroupNumberMap.containsKey(key)){
				groupNumber = Integer.valueOf(mNoteDateGroupNumberMap.get(key))+1;
				mNoteDateGroupNumberMap.put(key, Integer.toString(groupNumber));
			}
			else{
				mNoteDateGroupNumberMap.put(key, "1");
			}
			
			mNoteDateList.add(noteData) ;
			mTotalNumber++ ;
		}
    }
	
	/**
	 * Every note in sort order 0, or null if the query throws.
	 */
	public ArrayList<NOTES_DATA> getAllNotesData(){
		NOTES_DATA noteData = null;
		Cursor cursor = null;
		ArrayList<NOTES_DATA> totalNoteList = new ArrayList<NOTES_DATA> ();
		
		try{
			cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI , PROJECTION_NOTE, null, null, getSortOrder(0));
			while(cursor.moveToNext()){
				noteData = getNotesData(cursor);
				totalNoteList.add(noteData);
			}
		}catch (Exception e){	
			return null;
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		return totalNoteList;
	}
	

	
	  /**
	   * Returns the first row in sort order 0, or null when there are no notes or the query fails,
	   * so which note counts as latest depends on that order.
	   */
	  public NOTES_DATA getLatestNotesData() {
		    NOTES_DATA noteData = null;
		    Cursor cursor = null;
		    String sortOder = getSortOrder(0);
		    try {
		      cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI,
		          PROJECTION_NOTE, null, null, sortOder);
		      Log.d("dev_beta", "cursorcursor"+cursor);
		      if (cursor.moveToFirst()) {
				noteData = getNotesData(cursor);
		      }
		    } catch (Exception e) {
		      return null;
		    } finally {
		      if (cursor != null) {
		        cursor.close();
		      }
		    }

		    return noteData;
		  }
	
	  /**
	   * Walks the cursor with a count-based loop and moves forward only while not on the last row,
	   * so each row is read once. An empty result gives an empty list, and any exception,
	   * including one from a missing cursor, gives null.
	   */
	  public ArrayList<NOTES_DATA> getNoteWidgetItems() {
		    Cursor cursor = null;
		    ArrayList<NOTES_DATA> mWidgetItems = new ArrayList<NOTES_DATA>();
		    String sortOder = getSortOrder(0);
		    try {
		      cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI,
		          PROJECTION_NOTE, null, null, sortOder);
		      
		      Log.d(TAG, "***getNoteWidgetItems*** cursor = " + cursor);
		      if(!(cursor.getCount()<=0 || cursor==null)) {
		    	cursor.moveToFirst();
		        for (int i = 0; i != cursor.getCount(); i++) {
					NOTES_DATA noteData = getNotesData(cursor);
					mWidgetItems.add(noteData);
					if(!cursor.isLast()){
						cursor.moveToNext();
					}
				}
		      }
    
		    } catch (Exception e) {
		      return null ;
		    } finally {
		      if (cursor != null) {
		        cursor.close();
		      }
		    }
		   
		
		    return mWidgetItems;
		  }
	  
	  /**
	   * Counts rows by stepping through the whole cursor. A failure returns the number counted
	   * before it, which is 0 if the query itself threw.
	   */
	  public int getNotesNumber() {
		    int number = 0;
		    Cursor cursor = null;
		    String sortOder = getSortOrder(0);
		    try {
		      cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI,
		          PROJECTION_NOTE, null, null, sortOder);
		      
		      while (cursor.moveToNext()) {
		    	number++;
		      }
		    } catch (Exception e) {
		    } finally {
		      if (cursor != null) {
		        cursor.close();
		      }
		    }

		    return number;
		  }
	  
	  
	  /**
	   * Selects notes whose reminder equals the given time exactly, then keeps only those with
	   * reminder_status 0, so rows marked -1 or with any other status are dropped.
	   */
	  public ArrayList<NOTES_DATA> getReminderNotesData(long reminder) {
			NOTES_DATA noteData = null;
			Cursor cursor = null;
			ArrayList<NOTES_DATA> noteList = new ArrayList<NOTES_DATA> ();
			
			try{
				cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI , PROJECTION_NOTE, "reminder=="+reminder, null, null);
				while(cursor.moveToNext()){
					noteData = getNotesData(cursor);
					if(noteData.reminder_status == 0)
						noteList.add(noteData);
				}
			}catch (Exception e){	
				return null;
			}finally{
				if (cursor != null){
					cursor.close();
				}
			}
			return noteList;
		}
	  
	  
	    /**
	     * Runs the same scan and expiry marking as getEarliestReminderId but returns the earliest
	     * future reminder time instead of the id, or 0 when none exists or the scan throws. With
	     * the earlier example it returns 200.
	     */
	    public long getEarliestReminderTime(){			
			long earliestReminder = 0L;
			Cursor cursor = null;
			NOTES_DATA noteData = null;
			ContentValues values=new ContentValues();
			values.put("reminder_status", -1);
			Long reminder = 0L;
			
			long now = System.currentTimeMillis();
			try { 
			cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI, PROJECTION_NOTE, "reminder!= 0", null, null);
	
			while(cursor.moveToNext()) {
				noteData = getNotesData(cursor);				
				if(noteData.reminder<=now){
					if (noteData.reminder_status!=-1)
						updateNoteData(noteData.id, values);
					continue;    
				}
				
				if(earliestReminder==0) {
					earliestReminder = noteData.reminder;
					reminder = noteData.reminder;
				} else if(noteData.reminder < earliestReminder) {				
				    earliestReminder = noteData.reminder;
				    reminder = noteData.reminder;
				}
			}
			Log.d("dev_beta","EarliestReminderTime="+reminder);
			} catch (Exception e) {
					Log.d("dev_beta","getEarliestReminderId Exception ="+e);
					return 0L;
			}
			finally{
				if(cursor!=null)
					cursor.close();
			}
		    return reminder;
		}
	  
	  /**
	   * Returns true at the first note in the notebook whose password flag is 1. It returns false
	   * when no note has the flag, when the notebook has no notes, or when the query throws.
	   */
	  public boolean hasPasswordNoteInNoteBook(String notebook){
			NOTES_DATA noteData = null;
			Cursor cursor = null;
			
			try {
				cursor = mContext.getContentResolver().query(DataSchema.NotesTable.NOTES_CONTENT_URI, PROJECTION_NOTE, "notebook= ?", new String[]{notebook}, null);
				while(cursor.moveToNext()) {
					noteData = getNotesData(cursor);
					
					if(noteData.password == 1) {
						return true;
					} 
				}
				}catch(Exception e) {  
				return false;
				
			} finally {
				if(cursor != null) {  
					cursor.close();
				}
			}

			return false;
		}
}
