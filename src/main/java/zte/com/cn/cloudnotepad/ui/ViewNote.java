/*
 * Builds the read-only page for one note in a pager whose context is always cast to
 * ViewNotePagerActivity. initNote takes the note at a position in the static mNotesSortList and
 * parses its content into controls. It then either shows a lock overlay or fills a LinearLayout
 * with one child per control, followed by an optional location view. The static list, mCurPosition
 * and mNotesNumber are shared by every instance and are filled by the getNotesSortList overloads
 * before pages are built. Reminder changes are written to the database and may schedule an alarm,
 * and a long-press popup shares or saves attachments.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.NotesData.NOTES_DATA;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.ControlsUtils.CONTROL_DATA;
import zte.com.cn.cloudnotepad.utils.DataFormatUtils;
import zte.com.cn.cloudnotepad.utils.FileUtils;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;

public class ViewNote {

    /**
     * Read once when the class loads, from the application instance, so NoteApp must already exist
     * the first time ViewNote is touched.
     */
    private static final int NOTE_OBJECT_Y_OFFSET = NoteApp.getInstance().getResources().getDimensionPixelSize(R.dimen.note_object_y_offset);

    public Context mContext;

    private LinearLayout mLinearLayout;

    private TextView mContentText;

    public View mView;

    /**
     * Controls parsed from the current note's content; child i of mLinearLayout is built from
     * control i.
     */
    public ControlsUtils mControlsUtils;

    private NOTES_DATA mNotesData;

    /**
     * Id of the shown note, and also the request code of its reminder PendingIntent, which gives
     * each note its own alarm slot.
     */
    private int noteId = 0;

    private String notebookName;

    /**
     * Notes the pager moves through, shared by all pages; a getNotesSortList overload must fill it
     * before initNote indexes into it.
     */
    public static ArrayList<NOTES_DATA> mNotesSortList = new ArrayList<NOTES_DATA>();
    /**
     * Index in mNotesSortList of the note the pager opens first.
     */
    public static int mCurPosition = 0;
    public static int mNotesNumber = 0;
    /**
     * Content of the attachment most recently saved from the long-press popup.
     */
    public static String mCurObjectContent = "";

    /**
     * Child index in mLinearLayout of the recording last started, used to tell a tap on the
     * playing recording from a tap on another one.
     */
    private int mCurPlayRecord = 0;

    private String address;

    public ViewNote(Context context) {
        mContext = context;
    }

    public void initNote(View view, final int curPosition) {
        mView = view;
        // A position past the end of the list returns without building the page.
        if (mNotesSortList == null || curPosition > (mNotesSortList.size() - 1)) {
            return;
        }

        mNotesData = mNotesSortList.get(curPosition);
        mControlsUtils = new ControlsUtils();
        mLinearLayout = (LinearLayout) mView.findViewById(R.id.view_note_content_linearlayout);
        // Old children are cleared so that child index i lines up with control index i when
        // viewNote attaches listeners.
        mLinearLayout.removeAllViews();
        noteId = mNotesData.id;
        notebookName = mNotesData.notebook;
        mControlsUtils.setControls(mNotesData.content);
        initView();

        // When the password was just entered in the activity for this same position, the lock is
        // skipped once. The flag is reset so other pages still start locked.
        if (((ViewNotePagerActivity) mContext).mIsEnterPassword && ((ViewNotePagerActivity) mContext).mOrgPosition == curPosition) {
            ((ViewNotePagerActivity) mContext).mIsEnterPassword = false;
            mView.findViewById(R.id.view_note_lock).setVisibility(View.GONE);
            mView.findViewById(R.id.view_note_content_scroll).setVisibility(View.VISIBLE);
            viewNote();
            initLocationDisplay();
        } else if (mNotesData.password == 1) {// be locked
            View lockView = mView.findViewById(R.id.view_note_lock);
            lockView.setVisibility(View.VISIBLE);
            lockView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PasswordDialog passwordDlg = new PasswordDialog(mContext);
                    passwordDlg.setOnCompleteListener(new PasswordDialog.OnCompleteListener() {

                        @Override
                        public boolean onComplete() {

                            // When the dialog completes, the lock is removed for good: the
                            // database column is set to "0".
                            ContentValues values = new ContentValues();
                            values.put("password", "0");
                            ((ViewNotePagerActivity) mContext).mNotesData.updateNoteData(mNotesData.id, values);

                            // The cached entry is cleared as well, so rebuilding this page does
                            // not show the lock again.
                            mNotesSortList.get(curPosition).password = 0;

                            mView.findViewById(R.id.view_note_lock).setVisibility(View.GONE);
                            mView.findViewById(R.id.view_note_content_scroll).setVisibility(View.VISIBLE);
                            viewNote();
                            initLocationDisplay();

                            // send app widget update broadcast
                            Intent updateWidgetIntent = new Intent("talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(NoteApp.getInstance().getPackageName());
                            // The intent is limited to this app's own package, so only its widget
                            // receivers get the update.
                            mContext.sendBroadcast(updateWidgetIntent);
                            return true;
                        }
                    });
                }
            });
            mView.findViewById(R.id.view_note_content_scroll).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.view_note_lock).setVisibility(View.GONE);
            mView.findViewById(R.id.view_note_content_scroll).setVisibility(View.VISIBLE);
            viewNote();
            initLocationDisplay();
        }
    }

    private void initView() {
        // display the edit time
        TextView timeTextView = (TextView) mView.findViewById(R.id.view_note_time);
        String date = DataFormatUtils.formatYearMonthDayTimeString(mContext, mNotesData.updated);
        timeTextView.setText(mContext.getString(R.string.note_edit, date));

        // display the reminder time
        AddReminderView addReminderView = (AddReminderView) mView.findViewById(R.id.add_reminder_view);
        addReminderView.initView(mNotesData.reminder);
        // The time is always saved, but an alarm is scheduled only when needSetReminder finds no
        // note already holding that time.
        addReminderView.setOnReminderCompleteListener(new AddReminderView.OnReminderCompleteListener() {
            @Override
            public void onReminderComplete(long remider) {
                if (needSetReminder(remider)) {//需要添加Reminder
                    setReminder(remider);
                }
                saveReminderTime(remider);
            }
        });
    }

    private void saveReminderTime(long remider) {
        ContentValues values = new ContentValues();
        values.put("reminder", remider);
        // The two conditions cover every value, so exactly one branch runs. For example, 0 (no
        // reminder) gives status 0, a time already past gives -1, and a future time gives 0.
        if(remider != 0&&remider<=System.currentTimeMillis()){//that note should be in DONE
            values.put("reminder_status", -1);
        }else if(remider ==0 ||remider>System.currentTimeMillis()){//that note should be in TODO
            values.put("reminder_status", 0);
        }
        NotesData notesData = ((ViewNotePagerActivity) mContext).getNotesData();
        notesData.updateNoteData(noteId, values);
        // The home screen groups are rebuilt with its current notebook and sort order, so they
        // reflect the change.
        notesData.getNotebookGroupList(HomeActivity.mNotebook, HomeActivity.mSortOrder);
    }

    /**
     * Returns false for 0. Otherwise it returns true only when the database has no note with that
     * exact reminder time. The caller saves afterwards, so this note's new time is not yet stored
     * when the check runs.
     */
    private boolean needSetReminder(long remider) {
        boolean mNeedSetReminder = false;
        if (remider == 0) {
            return mNeedSetReminder;
        } else {
            NotesData notesData = ((ViewNotePagerActivity) mContext).getNotesData();
            ArrayList<NOTES_DATA> mList = notesData.getReminderNotesData(remider);
            if (mList == null || mList.size() == 0) {
                mNeedSetReminder = true;
            }
        }
        return mNeedSetReminder;
    }

    private void setReminder(long remider) {
        Intent intent = new Intent(mContext, ReminderReceiver.class);
        intent.putExtra("reminderTime", remider);
        // The same request code and intent give the same PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes its extras. So setting a note's reminder again replaces its earlier alarm
        // instead of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, noteId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Log.d("jdoe", "alarmManager" + alarmManager);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time arrives.
        alarmManager.set(AlarmManager.RTC_WAKEUP, remider, sender);
    }

    private void initLocationDisplay() {
        // Runs after viewNote, so the location view, when the note has an address, is the last
        // child.
        address = mNotesData.address;
        if (address == null)
            return;
        View view = LayoutInflater.from(mContext).inflate(R.layout.location_in_note, null);
        RelativeLayout mLocationRelativeLayout = (RelativeLayout) view.findViewById(R.id.location_layout);
        TextView mLocationTextView = (TextView) view.findViewById(R.id.location_address);
        mLocationTextView.setText(ResourceUtils.getLocationString(address));
        ImageView mLocationImageView = (ImageView) view.findViewById(R.id.show_picture_view);
        mLocationImageView.setImageDrawable(ResourceUtils.getDrawableListIcon(mContext, FileUtils.getLocationStoragePath(), mNotesData.map));
        // As in every display method, a failure to attach the view closes the activity instead of
        // leaving a partial page.
        try {
            mLinearLayout.addView(mLocationRelativeLayout);
        } catch (Exception e) {
            ((ViewNotePagerActivity) mContext).finish();
        }
    }

    private void viewNote() {
        for (int i = 0; i < mControlsUtils.getControlsSize(); i++) {
            String type = mControlsUtils.getControlData(i).type;
            final String content = mControlsUtils.getControlData(i).content;

            if ("text".equals(type)) {
                displayTextView(content);
            } else if ("picture".equals(type) || "doodle".equals(type)) {
                displayImageView(type, content);
            } else if ("handwrite".equals(type)) {
                displayHandwriteView(content);
            } else if ("video".equals(type)) {
                displayVideoView(content);
            } else if ("record".equals(type)) { // display sound recording icon
                displayRecordAttachment(mControlsUtils.getControlData(i));
            } else { // other attachment
                displayOtherAttachment(mControlsUtils.getControlData(i));
            }

            final int index = i;
            // This assumes the display call above appended exactly one child, so child index
            // equals control index.
            final View view = mLinearLayout.getChildAt(index);
            // Tapping opens the file for pictures, doodles, videos and other attachments.
            // Recordings use their own icon handler, and text and handwriting have no tap action.
            if (!("record".equals(type) || "text".equals(type) || "handwrite".equals(type))) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        FileUtils.viewFile(mContext, content);
                    }
                });
            }

            if (!"text".equals(type)) {
                // Every non-text control gets the share/save popup, which uses index so it
                // receives the control data and not just the view.
                mLinearLayout.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        createObjectPopupWindow(view, mControlsUtils.getControlData(index));
                        return true;
                    }
                });
            }
        }
    }

    private void displayTextView(String text) {
        // This checks the whole note's content, not the text argument, so an empty text control is
        // still added when the note has other content.
        if (mNotesData.content == null || mNotesData.content.length() <= 0) {
            return;
        }

        mContentText = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_note_textview, null);
        mContentText.setText(text);
        try {
            mLinearLayout.addView(mContentText);
        } catch (Exception e) {
            ((ViewNotePagerActivity) mContext).finish();
        }
    }

    private void displayImageView(String type, String content) {
        FrameLayout image = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.show_picture_imageview, null);
        Drawable drawable = ResourceUtils.getDrawableListIcon(mContext, FileUtils.getResourceStoragePath(), content);
        ImageView imageView = (ImageView) image.findViewById(R.id.show_picture_view);
        imageView.setImageDrawable(drawable);
        try {
            mLinearLayout.addView(image);
        } catch (Exception e) {
            ((ViewNotePagerActivity) mContext).finish();
        }
    }

    private void displayVideoView(String content) {
        // The file name is appended directly to the storage path, so that path must end with a
        // separator.
        String path = FileUtils.getResourceStoragePath() + content;
        View image = ResourceUtils.displayVideoAttachment(mContext, path);
        try {
            mLinearLayout.addView(image);
        } catch (Exception e) {
            ((ViewNotePagerActivity) mContext).finish();
        }
    }

    private void displayHandwriteView(String content) {
        ImageView imageView = new ImageView(mContext);
        Drawable drawable = ResourceUtils.getDrawableListIcon(mContext, FileUtils.getResourceStoragePath(), content);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(layoutParams);
        // The cover image is drawn over the handwriting, which is set as the background.
        imageView.setImageResource(R.drawable.image_cover);
        imageView.setBackgroundDrawable(drawable);

        try {
            mLinearLayout.addView(imageView);
        } catch (Exception e) {
            ((ViewNotePagerActivity) mContext).finish();
        }
    }

    private void displayOtherAttachment(CONTROL_DATA controlData) {
        // The icon lookup gets no storage path here, unlike the other attachment types.
        LinearLayout linearLayout = ResourceUtils.displayOtherAttachment((Activity) mContext, ResourceUtils.getDrawableListIcon(mContext, null, controlData.content), controlData.name,controlData.size, controlData.time);
        try {
            mLinearLayout.addView(linearLayout);
        } catch (Exception e) {
            ((ViewNotePagerActivity) mContext).finish();
        }
    }

    private void displayRecordAttachment(final CONTROL_DATA controlData) {
        // size must contain "|"; only the text before the first one is shown. For example,
        // "12|4096" shows "12", and a size without "|" makes indexOf return -1 and substring
        // throw.
        final LinearLayout linearLayout = ResourceUtils.displayRecordAttachment((Activity) mContext, ResourceUtils.getDrawableListIcon(mContext, FileUtils.getResourceStoragePath(), "record"), controlData.name,
                controlData.size.substring(0, controlData.size.indexOf("|")), controlData.time);

        linearLayout.findViewById(R.id.recorder_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A non-zero play state means something is playing. If it is this recording, the
                // click is handed to the player view and nothing restarts. Otherwise the other
                // recording is stopped and this one starts.
                if (((ViewNotePagerActivity) mContext).mSoundRecordView.getPlayState() != 0) {
                    if (mLinearLayout.indexOfChild(linearLayout) == mCurPlayRecord) {
                        ((ViewNotePagerActivity) mContext).mSoundRecordView.doSoundRecorderViewClick();
                        return;
                    }
                    ((ViewNotePagerActivity) mContext).mSoundRecordView.stopPlay();
                }
                mCurPlayRecord = mLinearLayout.indexOfChild(linearLayout);
                ((ViewNotePagerActivity) mContext).mSoundRecordView.playSoundRecord(mContext, linearLayout, controlData);
            }
        });

        try {
            mLinearLayout.addView(linearLayout);
        } catch (Exception e) {
            ((ViewNotePagerActivity) mContext).finish();
        }
    }

    private void createObjectPopupWindow(View view, final CONTROL_DATA controlData) {
        final ListPopupWindow objectListPopup = new ListPopupWindow(mContext, null);
        objectListPopup.setAnchorView(view);
        String[] items = mContext.getResources().getStringArray(R.array.view_note_object_items);
        ArrayAdapter<String> objectListAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, items);
        objectListPopup.setAdapter(objectListAdapter);
        objectListPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View item, int pos, long id) {
                // Item 0 shares the attachment; any other item saves it.
                if (pos == 0) {
                    ResourceUtils.shareObject(mContext, controlData.content);
                } else {
                    String fileName = controlData.content;
                    // Recordings and other attachments are saved by their name; pictures, videos
                    // and the rest are saved by their content.
                    if ("record".equals(controlData.type) || "other".equals(controlData.type)) {
                        fileName = controlData.name;
                    }
                    ResourceUtils.saveResource(mContext, fileName);
                    mCurObjectContent = controlData.content;
                }

                objectListPopup.dismiss();
            }

        });
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.new_note_menu_width);
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // By default the popup is raised by half the view's height. If that midpoint lies within
        // NOTE_OBJECT_Y_OFFSET of the top or bottom of the screen, the popup is moved to
        // mid-screen instead. For example, with a screen of 2000, an offset of 100, and a view at
        // 1800 that is 400 high, bottom is 2200 and the midpoint 2000 is at least 1900.
        // verticalOffset then becomes 2200 - 1000 = 1200, placing the popup at about y 1000.
        int viewBottom = location[1] + view.getHeight();
        int verticalOffset = view.getHeight() / 2;
        if ((viewBottom - verticalOffset) <= NOTE_OBJECT_Y_OFFSET || (viewBottom - verticalOffset) >= NoteApp.getInstance().getScreenHeight() - NOTE_OBJECT_Y_OFFSET) {
            verticalOffset = viewBottom - NoteApp.getInstance().getScreenHeight() / 2;
            Log.d("asmith", "re location=" + (viewBottom - verticalOffset));
        }
        objectListPopup.setModal(true);
        objectListPopup.setWidth(width);
        objectListPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        // Centres the popup on the view: a 600-wide view and a 400-wide menu give an offset of
        // 100.
        objectListPopup.setHorizontalOffset((view.getWidth() - width) / 2);
        objectListPopup.setVerticalOffset(0 - verticalOffset);
        objectListPopup.show();
    }

    public void moveNotebook(String notebook, NOTES_DATA notesData) {
        notebookName = notesData.notebook;
        noteId = notesData.id;
        // Nothing is written when the note has no notebook or is already in the target one.
        if (notebookName != null && !notebookName.equals(notebook)) {
            notebookName = notebook;
            ContentValues values = new ContentValues();
            values.put("notebook", notebookName);
            NotesData notes = ((ViewNotePagerActivity) mContext).getNotesData();
            notes.updateNoteData(noteId, values);
            notes.getNotebookGroupList(HomeActivity.mNotebook, HomeActivity.mSortOrder);
            // The cached entry at the activity's current position is replaced with the freshly
            // read row, but only if that position is inside the list.
            if (((ViewNotePagerActivity) mContext).mCurNotesPosition < mNotesSortList.size()) {
                mNotesSortList.set(((ViewNotePagerActivity) mContext).mCurNotesPosition, notes.getNotesData(noteId));
            }
        }
    }

    /**
     * Sums the sizes of the groups before groupPosition, in title order. For example, groups of 3,
     * 5 and 2 notes with groupPosition 2 give 8. The loop walks all keys but adds only the earlier
     * ones.
     */
    public static int getNotePosInSortListByGroupPos(NotesData notesData, int groupPosition) {
        int pos = 0;
        int keyCount = notesData.mNoteDateGroupListTitle.size();
        for (int i = 0; i < keyCount; i++) {
            String key = notesData.mNoteDateGroupListTitle.get(i);
            if (i < groupPosition) {
                pos += notesData.mNoteDateGroupMap.get(key).size();
            }
        }

        return pos;
    }

    /**
     * Flattens every group in title order without filtering, so locked notes are included.
     */
    public static void getNotesSortList(NotesData notesData, int groupPosition, int childPosition) {
        mNotesSortList.clear();
        mCurPosition = 0;
        mNotesNumber = 0;
        for (int i = 0; i < notesData.mNoteDateGroupListTitle.size(); i++) {
            String key = notesData.mNoteDateGroupListTitle.get(i);
            mNotesSortList.addAll(notesData.mNoteDateGroupMap.get(key));

            if (groupPosition > i) {
                // For example, groups of 3, 5 and 2 with group 1 and child 2 give mCurPosition 3 +
                // 2 = 5 and mNotesNumber 10.
                mCurPosition += notesData.mNoteDateGroupMap.get(key).size();
            }

            mNotesNumber += notesData.mNoteDateGroupMap.get(key).size();
        }

        mCurPosition += childPosition;
    }

    // leave out locked notes, but keep the note at position even if it is locked
    public static void getNotesSortList(ArrayList<NOTES_DATA> notesList, int position) {
        mNotesSortList.clear();
        // Starts at position and drops by one for each locked note skipped before it. For example,
        // notes [locked, open, locked, open] with position 3 keep notes 1 and 3, and mCurPosition
        // becomes 1, still pointing at note 3.
        mCurPosition = position;

        for (int i = 0; i < notesList.size(); i++) {
            NOTES_DATA notesData = notesList.get(i);

            // add the note whose index is equal to position to mNotesSortList
            // if password is 1 and the index is less than position, decrease mCurPosition
            // if password is 0 ,add it to mNotesSortList
            if (i == position) {
                mNotesSortList.add(notesData);
            } else if (notesData.password == 0) {
                mNotesSortList.add(notesData);
            } else if (i < position) {
                mCurPosition--;
            }
        }

        // Counts only the notes kept, so it can be smaller than notesList.
        mNotesNumber = mNotesSortList.size();
    }

}
