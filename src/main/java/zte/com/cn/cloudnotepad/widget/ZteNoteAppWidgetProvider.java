/*
 * Builds the home-screen widget that offers note-creation shortcuts and a list of notes. Each
 * update loads the newest note from NotesData. It wires five buttons to CreateNewNoteActivity,
 * four of them told apart by action, and a sixth to HomeActivity. It binds the item list to
 * ZteNoteAppWidgetService, with a template intent that opens ViewNotePagerActivity. getNoteContent
 * turns a stored note into a NOTE_CONTENT summary: the first non-empty text and a square preview
 * bitmap taken from its controls. Updates come from the framework's onUpdate or from a custom
 * broadcast handled in onReceive, which refreshes every instance of this provider.
 */
package zte.com.cn.cloudnotepad.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.ui.CreateNewNoteActivity;
import zte.com.cn.cloudnotepad.ui.HomeActivity;
import zte.com.cn.cloudnotepad.ui.ViewNotePagerActivity;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.DataFormatUtils;
import zte.com.cn.cloudnotepad.utils.FileUtils;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;

public class ZteNoteAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "ZteNoteAppWidgetProvider";

    /**
     * Newest note, loaded by getNoteData at the start of each update; when it is null, updateList
     * shows the empty-state view.
     */
    private NotesData.NOTES_DATA mNotesData;

    /**
     * Summary of the newest note, assigned by getNoteData only when mNotesData is non-null.
     */
    private NOTE_CONTENT mNoteContent;

    /**
     * Display-ready summary of one note: formatted time, first text snippet and preview bitmap,
     * plus fields copied from the stored note.
     */
    public static class NOTE_CONTENT implements Serializable {
        private static final long serialVersionUID = 1789146586170593456L;
        public String text = null;
        public Bitmap bitmap = null;
        public String time = null;
        public String title = null;
        public String filePath = null;
        public String content = null;
        public int password = 0;
        public String address = null;
        public String map = null;
        public long reminder;
        public int status;
        public Boolean hasRecord = false;
        public Boolean hasFile = false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        Log.d(TAG, "ZteNoteAppWidgetProvider onUpdate");
        performUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void performUpdate(Context context,
            AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Loaded once before the loop, so every widget id in this batch shows the same state.
        getNoteData(context);
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            final int appWidgetId = appWidgetIds[i];

            RemoteViews views = null;
            views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget);

            // All shortcut PendingIntents share request code 0. They stay distinct because Intent
            // equality compares the action and component, so the action-less add intent and the
            // four actioned ones each keep their own target.
            Intent addIntent = new Intent(context,
                    CreateNewNoteActivity.class);
            PendingIntent pendingAddIntent = PendingIntent.getActivity(
                    context, 0, addIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_new_note, pendingAddIntent);

            Intent handwriteIntent = new Intent(context,
                    CreateNewNoteActivity.class);
            handwriteIntent
                    .setAction("talletia.com.cn.cloudnotepad.CREATE_HANDWRITE");
            PendingIntent pendingHandwriteIntent = PendingIntent.getActivity(
                    context, 0, handwriteIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_handwrite, pendingHandwriteIntent);

            Intent cameraIntent = new Intent(context,
                    CreateNewNoteActivity.class);
            cameraIntent.setAction("talletia.com.cn.cloudnotepad.CREATE_CAMERA");
            PendingIntent pendingCameraIntent = PendingIntent.getActivity(
                    context, 0, cameraIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_camera, pendingCameraIntent);

            Intent doodleIntent = new Intent(context,
                    CreateNewNoteActivity.class);
            doodleIntent.setAction("talletia.com.cn.cloudnotepad.CREATE_DOODLE");
            PendingIntent pendingDoodleIntent = PendingIntent.getActivity(
                    context, 0, doodleIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_doodle, pendingDoodleIntent);

            Intent recordIntent = new Intent(context,
                    CreateNewNoteActivity.class);
            recordIntent.setAction("talletia.com.cn.cloudnotepad.CREATE_RECORD_TO_TEXT");
            PendingIntent pendingRecordIntent = PendingIntent.getActivity(
                    context, 0, recordIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_record, pendingRecordIntent);

            Intent enterIntent = new Intent(context,
                    HomeActivity.class);
            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
            // extras instead of keeping old ones.
            PendingIntent pendingEnterIntent = PendingIntent.getActivity(context, 0, enterIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_more, pendingEnterIntent);

            Intent serviceIntent = new Intent(context,
                    ZteNoteAppWidgetService.class);
            // Passes this instance's widget id to the list service along with the request.
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            views.setRemoteAdapter(appWidgetId, R.id.item_container,
                    serviceIntent);
            // Asks the host to reload this instance's list items from the service.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.item_container);
            // a tapped note fills in its position
            views.setPendingIntentTemplate(R.id.item_container, PendingIntent.getActivity(context, 1,
                    new Intent(context, ViewNotePagerActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

            // Toggles the empty-state view from mNotesData, which was loaded before the loop.
            updateList(views);
            // Pushes the assembled views; none of the click, adapter or visibility settings reach
            // the host until this call.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
    
    private void updateList(RemoteViews views) {
        if (mNotesData == null) {
            views.setInt(R.id.appwidget_no_note, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.appwidget_no_note, "setVisibility", View.GONE);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v(TAG, "action =" + action);
        // The custom broadcast refreshes every instance by asking AppWidgetManager for all ids
        // bound to this provider's ComponentName.
        if (action.equals("talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE")) {
            Log.d(TAG, "talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE");
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);
            performUpdate(context, appWidgetManager,
                    appWidgetManager.getAppWidgetIds(getComponentName(context)));
        } else if (action.equals(Intent.ACTION_PROVIDER_CHANGED)) {
            Log.v(TAG, "***onReceive*** Intent.ACTION_PROVIDER_CHANGED");
            Intent serviceIntent = new Intent(context,
                    ZteNoteAppWidgetService.class);
            // A provider change starts the list service directly instead of rebuilding the views.
            context.startService(serviceIntent);
        } else {
            // Other actions, including the framework's update broadcasts, go to AppWidgetProvider,
            // which dispatches them to onUpdate and the other callbacks.
            super.onReceive(context, intent);
        }
    }

    private ComponentName getComponentName(Context context) {
        return new ComponentName(context, ZteNoteAppWidgetProvider.class);
    }

    private void getNoteData(Context context) {
        NotesData mNotesDb = new NotesData(context);
        mNotesData = mNotesDb.getLatestNotesData();
        if (mNotesData != null) {
            mNoteContent = getNoteContent(context, mNotesData);
        }
    }

    /**
     * Builds one summary per note from getNoteWidgetItems, in the order returned. It returns null,
     * not an empty list, when that call yields null.
     */
    private ArrayList<NOTE_CONTENT> getWidgetNoteDate(Context context) {
        ArrayList<NOTE_CONTENT> mNOTE_CONTENT = new ArrayList<NOTE_CONTENT>();
        NotesData mNotesDb = new NotesData(context);
        ArrayList<NotesData.NOTES_DATA> mNoteDatas = mNotesDb.getNoteWidgetItems();
        if (mNoteDatas != null) {
            for (int i = 0; i < mNoteDatas.size(); i++) {
                mNOTE_CONTENT.add(getNoteContent(context, mNoteDatas.get(i)));
            }
            return mNOTE_CONTENT;
        }
        return null;
    }

    /**
     * Copies the note's metadata, formats its updated time, then scans its content controls for
     * the first non-empty text and the first preview image. If no control gives a preview, it
     * falls back to the map image.
     */
    private NOTE_CONTENT getNoteContent(Context context, NotesData.NOTES_DATA data) {
        NOTE_CONTENT noteContent = new NOTE_CONTENT();
        long time = data.updated;
        String date = DataFormatUtils.formatYearMonthDayTimeString(context,
                time);
        noteContent.time = date;
        noteContent.title = data.title;
        noteContent.address = data.address;
        noteContent.password = data.password;
        noteContent.map = data.map;
        noteContent.reminder = data.reminder;
        noteContent.status = data.reminder_status;
        ControlsUtils controlsUtils;
        ControlsUtils.CONTROL_DATA controlData;
        int controlSize;
        // A password value of 1 skips parsing the content and uses a fixed icon as the preview,
        // leaving text null.
        if(data.password != 1){
            controlsUtils = new ControlsUtils();
            controlsUtils.setControls(data.content);
            controlSize = controlsUtils.getControlsSize();
            for (int j = 0; j < controlSize; j++) {
                // Stops early once both a text snippet and a preview are found.
                if((noteContent.text != null) && (noteContent.bitmap != null)) {
                    break;
                }
                // A control that fails to load is skipped, not fatal.
                try {
                    controlData = controlsUtils.getControlData(j);
                } catch (Exception e) {
                    continue;
                }
                String type = controlData.type;
                // Only the first non-empty text control is kept; empty ones leave text null, so
                // later controls are still tried.
                if (noteContent.text == null && type.equals("text")) {
                    if(!(controlData.content.equals(""))){
                        noteContent.text = controlData.content;
                    }
                }
                // The first media control whose bitmap loads sets the preview; getContentPic can
                // return null, letting later controls try. Example: controls [text "", picture
                // a.jpg, text "hi"] give the bitmap from index 1 and the text from index 2, then
                // the check at the top ends the loop at index 3.
                if(noteContent.bitmap == null){
                    if(type.equals("picture") || type.equals("doodle") || type.equals("handwrite")) {
                        noteContent.bitmap = getContentPic(context,
                                FileUtils.getResourceStoragePath(), controlData.content);
                    } else if(type.equals("video")) {
                        // Video previews are looked up by the control's name, not its content.
                        noteContent.bitmap = getContentPic(context,
                                FileUtils.getResourceStoragePath(), controlData.name);
                    } else if (type.equals("record")){
                        noteContent.bitmap = getContentRecord(context);
                    }else if (type.equals("other")) {
                        noteContent.bitmap = getContentOther(context,controlData.content);
                    }
                }

            }
            // With no preview from the controls, a note with an address falls back to the image
            // named by data.map under the location storage path.
            if (noteContent.bitmap == null && data.address != null) {
                noteContent.bitmap = getContentPic(context,
                        FileUtils.getLocationStoragePath(), data.map);
            }
        } else {
            noteContent.bitmap = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.ic_unlock);
        }
        // Set in both branches, so a locked note still carries its raw content.
        noteContent.content = data.content;
        noteContent.filePath = FileUtils.getLocationStoragePath();
        return noteContent;
    }

    /**
     * Loads filePath/content and returns it as a square: unchanged if already square, otherwise a
     * centered crop of the shorter edge. Returns null if the file gives no bitmap or anything
     * throws.
     */
    private Bitmap getContentPic(Context context, String filePath, String content) {
        Bitmap bitmap = null;
        try {
            File file = new File(filePath, content);
            Bitmap mBmp = ResourceUtils.getBitmapFromFile(context, file);
            if (mBmp != null) {
                int w = mBmp.getWidth();
                int h = mBmp.getHeight();
                if (w == h) {
                    bitmap = mBmp;
                } else {
                    // crop to a centered square of the shorter edge
                    int edge = (w < h) ? w : h;

                    // extractThumbnail scales and center-crops to edge×edge; for example, 800×600
                    // gives a 600×600 bitmap cut from the middle.
                    bitmap = ThumbnailUtils.extractThumbnail(mBmp, edge, edge);
                    // The thumbnail is a separate bitmap, so the full-size source is recycled to
                    // free its memory.
                    mBmp.recycle();
                    mBmp = null;
                }
            }
        } catch (Throwable tr) {
            // Any failure, including an OutOfMemoryError while decoding, is logged and leaves the
            // result null.
            tr.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Icon for a generic attachment, chosen by ResourceUtils from the control's content string.
     */
    public Bitmap getContentOther(Context context, String str) {
        Bitmap bitmap = ResourceUtils.getBitmapListIcon(context, null, str);
        return bitmap;
    }

    /**
     * A recording control has no image of its own, so a fixed drawable serves as its preview.
     */
    private Bitmap getContentRecord(Context context) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_note_paper_list_recorded);
        return bitmap;
    }
}
