/*
 * Static helpers for notes: deleting a note with its attachment, cover and map files, removing
 * leftover files, parsing resource tags, listing notebook titles, building note-info lines,
 * estimating note size, arming the next reminder alarm and checking file names. In deleteNote,
 * attachment files go first, then the cover and map files, then the note record, and last a
 * widget-update broadcast.
 */
package zte.com.cn.cloudnotepad.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotebookData;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.ResourceData;
import zte.com.cn.cloudnotepad.ui.CreateNewNoteActivity;
import zte.com.cn.cloudnotepad.ui.HomeActivity;
import zte.com.cn.cloudnotepad.ui.ReminderReceiver;
import zte.com.cn.cloudnotepad.ui.SearchActivity;
import zte.com.cn.cloudnotepad.ui.ViewNotePagerActivity;

public class NoteUtils {
    private static final String TAG = "NoteUtils";

    /**
     * A file is deleted only for a non-text control whose content appears in the list ResourceData
     * returns for this note; a null or empty list returns at once.
     */
    private static void deleteNoteFiles(Context mContext, int noteId, ControlsUtils mControlsUtils) {
        ResourceData mResourceData = new ResourceData(mContext);
        ArrayList<String> removeFileNameList = mResourceData.getUniqueResourceNameListByNoteId(noteId);
        if(removeFileNameList == null || removeFileNameList.size() == 0){
            return;
        }
        for (int j = 0; j < mControlsUtils.getControlsSize(); j++) {
            //delete all files in removeFileNameList
            if(!ControlsUtils.TEXT.equals(mControlsUtils.getControlData(j).type)){
                if(removeFileNameList.contains(mControlsUtils.getControlData(j).content)){
                    FileUtils.deleteFile(mControlsUtils.getControlData(j).content);
                    // Video controls hold a second path in name, which is deleted along with the
                    // content file.
                    if (ControlsUtils.VIDEO.equals(mControlsUtils.getControlData(j).type)) {
                        FileUtils.deleteFile(mControlsUtils.getControlData(j).name);
                    }
                }
            }
        }
        removeFileNameList.clear();
    }

    /**
     * Deletes each queued name that no longer appears in the full resource list, so a file still
     * listed there is kept; an empty queue skips the lookup.
     */
    public static void deleteFiles(int noteId, ResourceData mResourceData, LinkedList<String> mDeleteFileNameList){
        if(mDeleteFileNameList.size()>0){
            ArrayList<String> resourceNameList = mResourceData.getResourceList();
            for(int i=0;i<mDeleteFileNameList.size();i++){
                if(!resourceNameList.contains(mDeleteFileNameList.get(i))){
                    FileUtils.deleteFile(mDeleteFileNameList.get(i));
                }
            }
        }
    }

    /**
     * Splits on "<", drops the text before the first one and restores "<" on each piece: "a<x><y>"
     * appends "<x>" and "<y>". resList is appended to, not cleared, and null adds nothing.
     */
    public static void resolveResourceString(String drawableSrc, LinkedList<String> resList){
        if(drawableSrc!=null){
            String[] temp=drawableSrc.split("<");
            for(int i=1;i<temp.length;i++){
                resList.add("<"+temp[i]);
            }
            Log.d(TAG, "resList="+resList);
        }
    }

    public static CharSequence[] getNotebookItems(Context mContext){
        NotebookData mNotebookData = new NotebookData(mContext);
        mNotebookData.getNotebookList();
        int num = NotebookData.mNotebookList.size();
        // The first two notebook entries are skipped, so six entries give four titles; fewer than
        // two make the array size negative and throw NegativeArraySizeException.
        CharSequence[] items = new CharSequence[num - 2];
        for(int i = 2; i < num; i++){
            items[i-2] = NotebookData.mNotebookList.get(i).title;
        }
        return items;
    }

    public static CharSequence[] getNoteInfo(Context mContext, NotesData.NOTES_DATA mNotesData){
        Time updateTime = new Time();
        updateTime.set(mNotesData.updated);
        // Time.month counts from 0, so 1 is added to show January as 1.
        String updateString = mContext.getResources().getString(R.string.note_info_time_string, 
                updateTime.year, updateTime.month + 1, updateTime.monthDay, updateTime.hour, updateTime.minute);

        Time createTime = new Time();
        createTime.set(mNotesData.created);
        String createString = mContext.getResources().getString(R.string.note_info_time_string, 
                createTime.year, createTime.month + 1, createTime.monthDay, createTime.hour, createTime.minute);

        CharSequence[] items = { mContext.getResources().getString(R.string.note_info_notebook) + mNotesData.notebook,
                                mContext.getResources().getString(R.string.note_info_update_time) + updateString,
                                mContext.getResources().getString(R.string.note_info_create_time) + createString,
                                mContext.getResources().getString(R.string.note_info_size) + mNotesData.size
                                };

        return items;
    }

    public static String getNoteSize(ControlsUtils controlsUtils, String title){
        // Estimates bytes as two per character of the title and of each text control; other
        // controls add their stored size string as converted by FileUtils.
        int size = title.length()*2;

        for(int i = 0; i < controlsUtils.getControlsSize(); i++){
            if(ControlsUtils.TEXT.equals(controlsUtils.getControlData(i).type)){
                size += controlsUtils.getControlData(i).content.length()*2;
            }else if(ControlsUtils.RECORD.equals(controlsUtils.getControlData(i).type)){
                String sizeString = controlsUtils.getControlData(i).size;
                // The part before "|" is dropped; without a "|", indexOf gives -1 and the whole
                // string is used.
                size += FileUtils.convertStringToSize(sizeString.substring(sizeString.indexOf("|") + 1));
            }else{
                size += FileUtils.convertStringToSize(controlsUtils.getControlData(i).size);
            }
        }
        // Totals below 100 are raised to 100: title "Hi" plus text "abc" gives 4 + 6 = 10,
        // reported as 100.
        if (size < 100){
            size = 100;
        } 
        return FileUtils.convertFileSize(size);
    }

    public static void deleteNote(Context context, int noteId, ControlsUtils mControlsUtils) {
        deleteNoteFiles(context, noteId, mControlsUtils);
        
        // delete the cover if exist
        File coverFile = new File(FileUtils.getContentStoragePath() + "cover_" + noteId + ".jpg");
        if (coverFile.exists()) {
            coverFile.delete();
        }

        NotesData notesData = null;
        // Only these four activities supply NotesData; from any other context the map file and
        // note record are left alone, while files, cover and broadcast are still handled.
        if (context instanceof HomeActivity) {
            notesData = ((HomeActivity)context).getNotesData();
        } else if (context instanceof SearchActivity) {
            notesData = ((SearchActivity)context).getNotesData();
        } else if (context instanceof ViewNotePagerActivity) {
            notesData = ((ViewNotePagerActivity)context).getNotesData();
        } else if (context instanceof CreateNewNoteActivity) {
            notesData = ((CreateNewNoteActivity)context).getNotesData();
        }
        if (notesData != null) {
            NotesData.NOTES_DATA data = notesData.getNotesData(noteId);
            String map = null;
            if (data != null) {
                // The map name is read before deleteNoteData removes the record it comes from.
                map = data.map;
            }
            if (map != null && !map.equals("")){
                File mapFile = new File(FileUtils.getLocationStoragePath() + map);
                if(mapFile.exists()) {
                    mapFile.delete();
                }
            }
            notesData.deleteNoteData(noteId);
        }

        // setPackage limits the widget-update broadcast to this app's own package.
        Intent updateWidgetIntent = new Intent("talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(NoteApp.getInstance().getPackageName());
        context.sendBroadcast(updateWidgetIntent);
    }

    public static void setNextReminder(Context context) {
        NotesData notesData = new NotesData(context);
        Long reminderTime = notesData.getEarliestReminderTime();
        // An earliest time of 0 sets no alarm; a null Long would throw when unboxed for this
        // comparison.
        if (reminderTime != 0) {
            Log.d("NoteReminder", "setNextReminder reminderTime=" + reminderTime);
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.putExtra("reminderTime", reminderTime);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // reminderTime extra, so AlarmManager.set replaces an earlier alarm set here instead
            // of adding another.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, reminderTime, sender);
        }
    }

    public static boolean isValidFilename(String file) {  
		byte[] filename=file.trim().getBytes();
		 // Rejects names containing \ : ? " * / > < or |.
		 boolean invalidFilename=  file.contains("//") || file.contains("\\") || file.contains(":") || file.contains("?") || file.contains("\"") || file.indexOf('*') >= 0 || file.indexOf('/') >= 0 || file.indexOf('>') >= 0 || file.indexOf('<') >= 0 || file.indexOf('|') >= 0;
  		 // A name empty after trimming is rejected, as is one whose trimmed form is a single byte
  		 // while it contains a dot, such as ".".
  		 invalidFilename=invalidFilename || filename.length == 0;
  		 invalidFilename=invalidFilename || (filename.length == 1 && file.contains("."));  
        return !invalidFilename;  
    } 

}
