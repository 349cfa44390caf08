/*
 * Builds and edits one note as a vertical stack of views in mResourceLayout, mirrored by the
 * ordered control list in mControlsUtils (text, picture, doodle, handwrite, video, record, other);
 * the code treats child i and control i as the same item, and a location row, when present, is
 * appended after them. onCreate either loads a stored note into that list or starts one empty text
 * control, then creates a view per control. Toolbar buttons and the insert menu launch camera,
 * gallery, video, file picker, recorder, speech input, location and the drawing editor. Their
 * results reach AddFileTask, which copies files into resource storage on a worker thread, records
 * their "<name|size>" entries and inserts the object plus a trailing empty text block, posting
 * view changes through mHandler to the main thread. Saving runs SaveTask to write the note row,
 * its resource rows and an optional alarm; cancelling deletes the files added during this session.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.mifavor.widget.ActivityZTE;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotebookData;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.ResourceData;
import zte.com.cn.cloudnotepad.filer.FilerActivity;
import zte.com.cn.cloudnotepad.skitch.view.MyImageView;
import zte.com.cn.cloudnotepad.ui.widget.TouchEventScrollView;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.DataFormatUtils;
import zte.com.cn.cloudnotepad.utils.FileUtils;
import zte.com.cn.cloudnotepad.utils.NoteFileProvider;
import zte.com.cn.cloudnotepad.utils.NoteUtils;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;
import zte.com.cn.cloudnotepad.utils.StringUtils;

/**
 * Listens for clicks on the save, cancel and toolbar buttons and the location row, long clicks on
 * the location row, and notebook selection from a navigation list; its audio focus callback has an
 * empty body.
 */
public class CreateNewNoteActivity extends ActivityZTE implements View.OnClickListener, View.OnLongClickListener,
    ActionBar.OnNavigationListener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "CreateNewNoteActivity";

    /**
     * Per text block character limit; the input filter admits one character more so
     * afterTextChanged can notice the overflow, undo it and give audible or vibrating feedback.
     * Merging two blocks after a delete is also cut to this length.
     */
    private static final int NOTE_CONTENT_EDITTEXT_MAX_LENGTH = 5000;
    /**
     * Used both as the title box limit and as the length of a title derived from the first
     * non-empty text block.
     */
    private static final int TITLE_CHAR_COUNT = 36;
    /**
     * Vibration length in milliseconds, used when an over-long edit is undone while the ringer is
     * silent or on vibrate.
     */
    private static final int VIBRATOR_TIME = 150;
    /**
     * Fixed names under the temp storage path; camera and video write their output here through a
     * content URI, and the wallpaper crop writes its result here.
     */
    private static final String CAMERA_TEMP_NAME = "camera_temp.jpg";
    private static final String VIDEO_TEMP_NAME = "video_temp.mp4";
    private static final String WALLPAPER_TEMP_NAME = "wallpaper_temp.jpg";

    /**
     * Codes 1 to 6 and 100 are startActivityForResult request codes; 7 to 10 never go to another
     * activity and only tell AddFileTask which drawing result it carries.
     */
    private static final int START_CAMERA_RESULT = 1;
    private static final int START_VIDEO_RESULT = 2;
    private static final int START_GALLERY_RESULT = 3;
    private static final int START_RESOURCE_RESULT = 4;
    private static final int START_WALLPAPER_SET_RESULT = 5;
    private static final int START_WALLPAPER_PICK_RESULT = 6;
    private static final int ADD_DOODLE_RESULT = 7;
    private static final int ADD_HANDWRITE_RESULT = 8;
    private static final int EDIT_DOODLE_RESULT = 9;
    private static final int EDIT_HANDWRITE_RESULT = 10;
    private static final int START_LOCATION_RESULT = 100;

    /**
     * Prompt kinds, each tied to a preference key that records whether the user chose not to see
     * that warning again.
     */
    private static final int NEED_RECORD_PROMPT = 1;
    private static final int NEED_CAMERA_PROMPT = 2;
    private static final int NEED_VIDEO_PROMPT = 3;

    /**
     * Read once when the class loads, through the NoteApp singleton, so that instance must already
     * exist; the object popup uses it as the margin from the top and bottom screen edges.
     */
    private static final int NOTE_OBJECT_Y_OFFSET =
            NoteApp.getInstance().getResources().getDimensionPixelSize(R.dimen.note_object_y_offset);

    /**
     * Slot 0 holds the index in mResourceLayout of the child last touched or focused, or -1 for
     * the title or nothing; new objects are inserted right after that index. Slot 1 is only
     * written by setCurrentFocusStatus.
     */
    private int[] mCurrentFocusStatus = new int[] {-1, 1};
    /**
     * note Id
     */
    private int noteId = 0;
    /**
     * The stored row loaded in edit mode, or null for a new note; its content and drawableSrc are
     * read again when an emptied note is deleted or resource rows are replaced.
     */
    private NotesData.NOTES_DATA mNotesData;
    private NotesData notesData;

    /**
     * NotebookData
     */
    private NotebookData mNotebookData;
    /**
     * item position from ActionBar
     */
    private int mNotebookItemPos;
    /**
     * notebook title
     */
    private String notebookName;

    /**
     * Location JSON returned by the location activity; null means the note has no location, which
     * hides the location row and lets the note count as empty.
     */
    private String addressString = null;
    private ResourceData mResourceData;
    private TouchEventScrollView mScrollView;
    /**
     * store every file name when edit
     */
    public LinkedList<String> mResourceFileNameList = new LinkedList<String>();
    /**
     * store the added resource in order to delete them when cancel editting
     * note
     */
    public LinkedList<String> mAddResourceFileNameList = new LinkedList<String>();
    /**
     * store the deleted resource file in order to delete them when saved note
     */
    public LinkedList<String> mDeleteResourceFileNameList = new LinkedList<String>();

    /**
     * Ordered list of control records; getControlsString serializes it into the note's content
     * column and setControls parses it back.
     */
    public ControlsUtils mControlsUtils;
    public LinearLayout mResourceLayout;
    private ImageButton mRecordButton;
    private ImageButton mCameraButton;
    private ImageButton mGalleryButton;
    private ImageButton mHandwriteButton;
    private ImageButton mDoodleButton;
    private ImageButton mInsertButton;

    private View cancelActionView;
    private View saveActionView;

    private EditText mTitleEditText;
    private EditTextLimit mTitleLimit;

    private RelativeLayout mLocationRelativeLayout;
    private TextView mLocationTextView;
    private ImageView mLocationImageView;

    /**
     * Latest temp output file (camera, video or wallpaper crop); deleted after its contents are
     * copied into storage.
     */
    private File tempFile;
    /**
     * "0" until a stored note or a cropped gallery image replaces it; ResourceUtils.setWallpaper
     * turns it into the window background.
     */
    public String wallpaper = "0"; // wallpaper resource file name
    public String[] wPFileName = new String[2];

    /**
     * STATE_EDIT only when a positive note id arrived in the extras; it decides between update and
     * insert in saveNote and whether isNoteChanged really compares.
     */
    private int mState = STATE_NEW;
    private static final int STATE_NEW = 0;
    private static final int STATE_EDIT = 1;
    /**
     * Empty string when no map image is attached; written to the map column alongside the address.
     */
    private String locationMapFileName = "";

    /**
     * Vertical touch tracking on the scroll view: the distance sums every move since ACTION_DOWN,
     * and only a touch that stays under mTouchSlop counts as a tap that focuses the last text
     * block.
     */
    private float mPreY;
    private float mYDistance;
    private int mTouchSlop;
    private boolean isActionMoved = false;
    /**
     * One progress dialog shared by SaveTask and AddFileTask; setProgressDialog dismisses any
     * showing one before creating the next.
     */
    private ProgressDialog mProgressDialog = null;

    private IntentFilter mSharedIntentFilter;
    /**
     * Count of record controls in the note, used to number default recording names.
     */
    private int voiceFileNum = 0;
    /**
     * Child index of the recording whose icon last started playback, so a second tap on the same
     * icon toggles it instead of restarting.
     */
    private int mCurPlayRecord = 0;
    /**
     * Created on the main thread by setHandler just before each AddFileTask starts, so code on the
     * worker thread can post view changes back. While null, as during onCreate, the add methods
     * touch views directly.
     */
    Handler mHandler = null;
    /**
     * Only the most recently posted runnable is kept, so setHandler and onDestroy can cancel just
     * that one.
     */
    Runnable mSaveRunnable = null;
    /**
     * Attributes of the EditText in the new_note_edittext layout, reused for every text block
     * created in code so they share its XML styling.
     */
    private AttributeSet mEditTextAttributeSet = null;
    boolean isCancel = false;
    private boolean mIsReminderExpireToast;
    /**
     * Reminder time; 0 milliseconds means no reminder, which saveNote, needSetReminder and
     * toastRemindTimeFromNow all test for.
     */
    private Time mReminderTime;

    /**
     * Registered with a file data scheme in onCreate; when storage is shared while the recorder is
     * in any non-zero state, the recording is cancelled and a storage warning is shown.
     */
    private BroadcastReceiver mSharedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SHARED)) {
                if (mSoundRecorderView != null && mSoundRecorderView.getState() != 0) {
                    mSoundRecorderView.onCancel();
                    Toast.makeText(context, getString(R.string.phone_not_enough), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * The recorder reports its duration string when it stops, and addRecordFile turns the temp
     * recording into a record control.
     */
    private SoundRecorderView.OnSoundRecorderListener mOnSoundRecorderListener =
            new SoundRecorderView.OnSoundRecorderListener() {

                @Override
                public void onStop(String time) {
                    addRecordFile(time);
                }
            };

    /**
     * Returns true when it has shown the warning dialog, telling the caller not to start the
     * action itself; the dialog's OK button starts it instead. A stored true means the user opted
     * out, e.g. needCameraPrompt false by default shows the dialog and returns true.
     */
    private boolean needPrompt(int type) {
        boolean result = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean needPrompt = false;

        if (type == NEED_RECORD_PROMPT) {
            needPrompt = preferences.getBoolean("needRecordPrompt", false);
        } else if (type == NEED_CAMERA_PROMPT) {
            needPrompt = preferences.getBoolean("needCameraPrompt", false);
        } else if (type == NEED_VIDEO_PROMPT) {
            needPrompt = preferences.getBoolean("needVideoPrompt", false);
        }

        if (!needPrompt) {
            createPromptDlg(type);
            result = true;
        }
        return result;

    }

    /**
     * The quit button does nothing, so the guarded action is not started; OK passes the checkbox
     * state to savePrompt.
     */
    private void createPromptDlg(int type) {
        LinearLayout layout = initDlgLayout(type);
        final CheckBox checkBox;
        checkBox = (CheckBox) layout.findViewById(R.id.prompt_checkbox);
        final int promptType = type;

        new AlertDialog.Builder(this).setTitle(R.string.system_prompt).setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePrompt(checkBox.isChecked(), promptType);

                    }
                }).setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Stores the opt-out only when the box is ticked, but starts the matching recorder, camera or
     * video capture either way.
     */
    protected void savePrompt(boolean isChecked, int type) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (type == NEED_RECORD_PROMPT) {
            if (isChecked) {
                preferences.edit().putBoolean("needRecordPrompt", true).commit();
            }
            startRecord();
        } else if (type == NEED_CAMERA_PROMPT) {
            if (isChecked) {
                preferences.edit().putBoolean("needCameraPrompt", true).commit();
            }
            startCamera();
        } else if (type == NEED_VIDEO_PROMPT) {
            if (isChecked) {
                preferences.edit().putBoolean("needVideoPrompt", true).commit();
            }
            startVideo();
        }
    }

    /**
     * Inflates the shared checkbox prompt layout and sets the message for the given prompt kind;
     * an unknown kind leaves the layout's default text.
     */
    private LinearLayout initDlgLayout(int type) {
        LinearLayout layout =
                (LinearLayout) LayoutInflater.from(this).inflate(R.layout.checkbox_prompt, null);
        TextView proText = (TextView) layout.findViewById(R.id.prompt_textview);
        if (type == NEED_RECORD_PROMPT) {
            proText.setText(R.string.record_prompt);
        } else if (type == NEED_CAMERA_PROMPT) {
            proText.setText(R.string.camera_prompt);
        } else if (type == NEED_VIDEO_PROMPT) {
            proText.setText(R.string.video_prompt);
        }
        ((TextView) layout.findViewById(R.id.prompt_checkbox_textview))
                .setText(R.string.do_not_prompt);
        return layout;
    }

    private IntentFilter mIntentFilter;

    /**
     * On low battery or an incoming SMS, an active recording is stopped (not cancelled) and any
     * playback is stopped.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)
                    || intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Log.d(TAG, "mBroadcastReceiver");
                if (mSoundRecorderView != null
                        && mSoundRecorderView.getState() == SoundRecorderView.STATE_RECORD) {
                    mSoundRecorderView.onStop();
                }
                if (mSoundRecorderView != null
                        && mSoundRecorderView.getPlayState() != 0) {
                    mSoundRecorderView.stopPlay();
                }
            }
        }
    };

    /**
     * Each drawing callback first calls setHandler on the main thread, then hands the bitmap to
     * AddFileTask on the thread pool; edit callbacks carry the image view to replace, add
     * callbacks carry the editor's meta object and return early when meta or bitmap is null.
     */
    private CreateSkitchInfo.OnSkitchListener mOnSkitchListener =
            new CreateSkitchInfo.OnSkitchListener() {

                @Override
                public void onEditHandwriteDone(MyImageView myImageView, Bitmap bitmap) {
                    setHandler();
                    AddFileTask task =
                            new AddFileTask(CreateNewNoteActivity.this, EDIT_HANDWRITE_RESULT, null,
                                    myImageView, null, bitmap);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
                }

                @Override
                public void onEditDoodleDone(MyImageView myImageView, Bitmap bitmap) {
                    setHandler();
                    AddFileTask task =
                            new AddFileTask(CreateNewNoteActivity.this, EDIT_DOODLE_RESULT, null,
                                    myImageView, null, bitmap);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
                }

                @Override
                public void onAddHandwriteDone(Object meta, Bitmap bitmap) {
                    setHandler();
                    if (meta == null || bitmap == null) {
                        return;
                    }
                    AddFileTask task =
                            new AddFileTask(CreateNewNoteActivity.this, ADD_HANDWRITE_RESULT, null,
                                    null, meta, bitmap);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
                }

                @Override
                public void onAddDoodleDone(Object meta, Bitmap bitmap) {
                    setHandler();
                    if (meta == null || bitmap == null) {
                        return;
                    }
                    AddFileTask task =
                            new AddFileTask(CreateNewNoteActivity.this, ADD_DOODLE_RESULT, null,
                                    null, meta, bitmap);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
                }
            };

    /**
     * Cancels the pending runnable of the old handler and creates a new one bound to the calling
     * thread's looper; callers run on the main thread, so posted work lands there.
     */
    private void setHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mSaveRunnable);
            mHandler = null;
        }
        mHandler = new Handler();
    }

    /**
     * Created during field initialization with this activity; onCreate, onResume and onDestroy are
     * forwarded to it, and its edit modes 2 and 3 are treated as doodle and handwrite editing.
     */
    private CreateSkitchInfo mCreateSkitchInfo = new CreateSkitchInfo(this, mOnSkitchListener);
    private SoundRecorderView mSoundRecorderView;
    private AlertDialog mWallpaperDialog;
    private RecordToTextDialog mRecordToTextDialog;
    public AlertDialog getWallPaperDialog() {
        return mWallpaperDialog;
    }

    public void setWallPaperDialog(AlertDialog aLertDialog) {
        mWallpaperDialog = aLertDialog;
    }

    public int getNoteId() {
        return noteId;
    }

    public NotesData getNotesData() {
        return notesData;
    }

    /**
     * Order matters: initData creates mControlsUtils and mReminderTime, initView finds the views
     * that initNote fills, and only then is the intent read and each control given a view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If window setup fails, finish() is requested but onCreate still runs to the end.
        try {
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));
            setContentView(R.layout.new_note);
        } catch (Exception e) {
            finish();
        }

        mCreateSkitchInfo.onCreate();
        clearListData();
        initData();
        initView();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // No extras means a fresh note with one empty text control at index 0; the EditText built
        // for it gets the tap-to-enter hint because it sits at position 0.
        if (bundle == null) {
            mState = STATE_NEW;
            ControlsUtils.CONTROL_DATA controlData =
                    ControlsUtils.setControlData("text", "", "", "", "");
            mControlsUtils.insertControl(controlData, 0);
            Log.d(TAG, "STATE_NEW mControlsUtils=" + mControlsUtils.getControlsString());
        } else {
            // A missing id reads as 0, which is treated as a new note.
            noteId = bundle.getInt("id");
            Log.d(TAG, "noteId=" + noteId);
            if (noteId > 0) {
                mState = STATE_EDIT;
                initNote(noteId);
                // keep the soft keyboard hidden when an existing note is opened
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            } else {
                mState = STATE_NEW;
            }
        }
        // mHandler is still null here, so every view is added synchronously in control order.
        initObjectDisplay();
        updateLocationDisplay();
        AddReminderView addReminderView = (AddReminderView) findViewById(R.id.add_reminder_view);
        // The reminder widget starts from the loaded reminder, or 0 for a new note, and writes the
        // user's choice back into mReminderTime.
        addReminderView.initView(mReminderTime.toMillis(true));
        addReminderView.setOnReminderCompleteListener(new AddReminderView.OnReminderCompleteListener() {

            @Override
            public void onReminderComplete(long remider) {
                mReminderTime.set(remider);
            }
        });
        // wallpaper is "0" for new notes and only becomes null if a stored note holds null; a
        // wallpaper that yields no drawable leaves the current background.
        if (wallpaper != null) {
            Drawable drawable = ResourceUtils.setWallpaper(this, wallpaper);
            if (drawable != null) {
                getWindow().setBackgroundDrawable(drawable);
            }
        } else {
            // set note background color
            getWindow().setBackgroundDrawableResource(R.color.list_background_color);
        }
        // Both receivers registered here are unregistered in onDestroy, so the two places must
        // stay paired.
        mSharedIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_SHARED);
        mSharedIntentFilter.addDataScheme("file");
        registerReceiver(mSharedBroadcastReceiver, mSharedIntentFilter);

        mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(mBroadcastReceiver, mIntentFilter);
        // Runs after the note is built, so a launch action can open the drawing editor, camera or
        // speech input straight away.
        createNoteWithType(intent);
    }

    /**
     * Maps each fixed launch action to its starting tool and keeps the keyboard hidden; any other
     * non-null action only hides the keyboard.
     */
    private void createNoteWithType(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            if ("talletia.com.cn.cloudnotepad.CREATE_HANDWRITE".equals(action)) {
                startHandwrite();
            } else if ("talletia.com.cn.cloudnotepad.CREATE_CAMERA".equals(action)) {
                startCamera();
            } else if ("talletia.com.cn.cloudnotepad.CREATE_DOODLE".equals(action)) {
                startDoodle();
            } else if ("talletia.com.cn.cloudnotepad.CREATE_RECORD_TO_TEXT".equals(action)) {
                startRecordToText();
            }
        }
    }

    /**
     * The title limit watcher is added here and removed in onPause so it is never attached twice.
     * When free internal memory is at or below the warning level, an active recording is
     * cancelled, this session's files are deleted and the activity closes without saving.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mTitleEditText.addTextChangedListener(mTitleLimit);
        NoteApp.isLowSpace = false;
        long lAvailableFlash = NoteApp.getInstance().getAvailableInternalMemorySize();
        Log.d(TAG, "lAvailableFlash=" + lAvailableFlash);
        if (lAvailableFlash <= NoteApp.STORAGE_WARNING_LONG) {
            NoteApp.isLowSpace = true;
            Toast.makeText(this, R.string.flash_full_edit_note, Toast.LENGTH_SHORT).show();
            if (mSoundRecorderView != null
                    && mSoundRecorderView.getState() == SoundRecorderView.STATE_RECORD) {
                mSoundRecorderView.onCancel();
            }
            NoteUtils.deleteFiles(noteId, mResourceData, mAddResourceFileNameList);
            finish();

        } else {
            mCreateSkitchInfo.onResume();
        }
    }

    /**
     * Removes the last pending runnable so no posted view change runs after destruction, then
     * unregisters both receivers and releases views and helpers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCreateSkitchInfo.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mSaveRunnable);
            mHandler = null;
        }
        unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(mSharedBroadcastReceiver);
        clearData();
    }

    /**
     * Creates the data helpers and the control list before any view is filled. The notebook falls
     * back to entry 2 of NotebookData.mNotebookList, the same +2 offset onNavigationItemSelected
     * uses; when that list holds exactly 2 entries, a default notebook is inserted as entry 2 and
     * saved first.
     */
    private void initData() {
        mSoundRecorderView = new SoundRecorderView(this);
        mCurrentFocusStatus[0] = -1;
        voiceFileNum = 0;
        addressString = null;
        mNotebookData = new NotebookData(this);
        mNotebookData.getNotebookList();
        notesData = new NotesData(this);
        mResourceData = new ResourceData(this);
        mControlsUtils = new ControlsUtils();

        if (HomeActivity.mNotebook != null) {
            notebookName = HomeActivity.mNotebook;
        } else {
            if (NotebookData.mNotebookList.size() == 2) {
                NotebookData.NOTEBOOK_DATA data = new NotebookData.NOTEBOOK_DATA();
                data.cover = 0;
                data.title = getResources().getString(R.string.default_notebook);
                data.sequence = 2;
                NotebookData.mNotebookList.add(2, data);
                mNotebookData.insertNoteBookData(data);
            }
            notebookName = NotebookData.mNotebookList.get(2).title;
        }

        mReminderTime = new Time();
        mReminderTime.set(0);

    }

    /**
     * Loads the stored row and restores title (cursor at the end), controls, notebook, wallpaper,
     * location, resource entries and reminder; when the row is missing every field keeps its
     * default.
     */
    private void initNote(int noteId) {
        mNotesData = notesData.getNotesData(noteId);
        if (mNotesData != null) {
            mTitleEditText.setText(mNotesData.title);
            mTitleEditText.setSelection(mTitleEditText.getText().length());
            mControlsUtils.setControls(mNotesData.content);
            voiceFileNum = getRecordFileNum(mControlsUtils);
            notebookName = mNotesData.notebook;
            wallpaper = mNotesData.wallpaper;
            if (mNotesData.address != null) {
                addressString = mNotesData.address;
                locationMapFileName = mNotesData.map;
            }
            String drawableSrc = mNotesData.drawableSrc;
            NoteUtils.resolveResourceString(drawableSrc, mResourceFileNameList);
            mReminderTime.set(mNotesData.reminder);
        }
    }

    /**
     * Counts controls of type "record"; e.g. text, record, text, record, text gives 2, so the next
     * recording is numbered from there.
     */
    private int getRecordFileNum(ControlsUtils controlsUtils) {
        int num = 0;
        for (int i = 0; i < controlsUtils.getControlsSize(); i++) {
            if (controlsUtils.getControlData(i).type
                    .equals("record")) {
                num++;
            }
        }
        return num;
    }

    /**
     * True when the package manager knows the location package, including one uninstalled but with
     * data kept; the insert menu hides its location item otherwise.
     */
    private boolean isLocationButtonDisplay() {
        boolean result = false;
        PackageManager packageManager = NoteApp.getInstance().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo =
                    packageManager.getApplicationInfo("com.talletia.lbs",
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            if (applicationInfo != null) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Removes the row first so re-adding keeps it single and last, after every control's view;
     * removing a row that isn't attached changes nothing.
     */
    private void updateLocationDisplay() {
        mResourceLayout.removeView(mLocationRelativeLayout);
        if (addressString != null) {
            mLocationTextView.setText(ResourceUtils.getLocationString(addressString));
            mLocationImageView.setImageDrawable(ResourceUtils.getDrawableListIcon(
                    this, FileUtils.getLocationStoragePath(), locationMapFileName));
            mResourceLayout.addView(mLocationRelativeLayout);
        }
    }

    /**
     * Empty means no title, a single control, no location and an empty first text block; the cast
     * assumes child 0 is an EditText.
     */
    private boolean isEmptyNote() {
        return "".equals(mTitleEditText.getText().toString())
                && mControlsUtils.getControlsSize() == 1 && addressString == null
                && ("".equals(((EditText) mResourceLayout.getChildAt(0)).getText().toString()));
    }

    /**
     * Only an edited note is compared with its stored row; a new note always counts as changed so
     * the caller goes on to its emptiness check. setNoteContent first copies each text block's
     * text into its control so the hash reflects what is on screen.
     */
    private boolean isNoteChanged() {
        boolean result = false;
        if (mState == STATE_EDIT && noteId > 0) {
            NotesData.NOTES_DATA newData = new NotesData.NOTES_DATA();
            String title = "";
            if (mTitleEditText != null) {
                title = mTitleEditText.getText().toString();
            }
            newData.title = title;
            setNoteContent();
            newData.content = mControlsUtils.getControlsString();
            // Content is compared by its digest string rather than in full, matching the
            // content_hash column saveNote writes.
            newData.content_hash =
                    FileUtils.mdByteToString(FileUtils.messageDigest(newData.content.getBytes()));
            newData.notebook = notebookName;

            int length = mResourceFileNameList.size();
            if (length > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    sb.append(mResourceFileNameList.get(i));
                }
                newData.drawableSrc = sb.toString();
            } else {
                newData.drawableSrc = null;
            }
            newData.address = addressString;
            // The map is "" without an address, the same value saveNote stores, so the comparison
            // doesn't report a change for that alone.
            newData.map = (addressString != null) ? locationMapFileName : "";
            newData.wallpaper = wallpaper;
            newData.size = NoteUtils.getNoteSize(mControlsUtils, newData.title);
            newData.reminder = mReminderTime.toMillis(true);
            result =
                    !isEqual(newData, notesData.getNotesData(noteId));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The location row is inflated on its own and only attached by updateLocationDisplay; clearing
     * mResourceLayout keeps its children in step with the control list.
     */
    private void initView() {
        cancelActionView = findViewById(R.id.action_cancel);
        cancelActionView.setOnClickListener(this);
        saveActionView = findViewById(R.id.action_save);
        saveActionView.setOnClickListener(this);

        mRecordButton = (ImageButton) findViewById(R.id.note_add_record);
        mRecordButton.setOnClickListener(this);
        mCameraButton = (ImageButton) findViewById(R.id.note_add_camera);
        mCameraButton.setOnClickListener(this);
        mGalleryButton = (ImageButton) findViewById(R.id.note_add_gallery);
        mGalleryButton.setOnClickListener(this);
        mHandwriteButton = (ImageButton) findViewById(R.id.note_add_handwrite);
        mHandwriteButton.setOnClickListener(this);
        mDoodleButton = (ImageButton) findViewById(R.id.note_add_doodle);
        mDoodleButton.setOnClickListener(this);
        mInsertButton = (ImageButton) findViewById(R.id.note_insert);
        mInsertButton.setOnClickListener(this);

        mTitleEditText = (EditText) findViewById(R.id.title_EditText);
        mTitleEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the title resets the focus index to -1, so an object inserted next goes
                // to the end of the note.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mCurrentFocusStatus[0] = -1;
                }
                return false;
            }
        });
        // Caps the title at TITLE_CHAR_COUNT characters; attached in onResume.
        mTitleLimit = new EditTextLimit(TITLE_CHAR_COUNT, mTitleEditText);
        View view = LayoutInflater.from(this).inflate(R.layout.location_in_note, null);

        mLocationRelativeLayout = (RelativeLayout) view.findViewById(R.id.location_layout);
        mLocationRelativeLayout.setOnClickListener(this);
        mLocationRelativeLayout.setOnLongClickListener(this);
        mLocationTextView = (TextView) view.findViewById(R.id.location_address);
        mLocationImageView = (ImageView) view.findViewById(R.id.show_picture_view);
        mResourceLayout = (LinearLayout) findViewById(R.id.new_note_res_layout);
        mResourceLayout.removeAllViews();
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        mScrollView = (TouchEventScrollView) findViewById(R.id.new_note_scroll);
        // Returns false so the scroll view still scrolls normally; the listener only decides
        // whether a touch was a tap.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mPreY = event.getY();
                    mYDistance = 0;
                    isActionMoved = false;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float curY = event.getY();
                    // Distances are summed as absolute values, so jitter counts too: with a slop
                    // of 8, moves of 5 and 4 give 9 and the touch is no longer a tap.
                    mYDistance += Math.abs(curY - mPreY);
                    mPreY = curY;
                    if (mYDistance > mTouchSlop) {
                        isActionMoved = true;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isActionMoved) {
                        enableLastEditText();
                    }
                }
                return false;
            }
        });
        mEditTextAttributeSet = getEditTextAttributeSet();
    }

    /**
     * Finds the layout by name, walks the parser to the first EditText start tag and wraps its
     * attributes; returns null when the layout has no EditText.
     */
    private AttributeSet getEditTextAttributeSet() {
        AttributeSet editTextAttributeSet = null;
        int res = getResources().getIdentifier("new_note_edittext", "layout", getPackageName());
        XmlPullParser parser = getResources().getXml(res);
        int state = 0;
        do {
            try {
                state = parser.next();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (state == XmlPullParser.START_TAG && parser.getName().equals("EditText")) {
                editTextAttributeSet = Xml.asAttributeSet(parser);
                break;
            }
        } while (state != XmlPullParser.END_DOCUMENT);
        return editTextAttributeSet;
    }

    /**
     * Only acts when the last child is an EditText, so an attached location row at the end blocks
     * it; the cursor moves to the end of that block.
     */
    private void enableLastEditText() {
        if (mResourceLayout.getChildAt(mResourceLayout.getChildCount() - 1) instanceof EditText) {
            mCurrentFocusStatus[0] = mResourceLayout.getChildCount() - 1;
            EditText editText = (EditText) mResourceLayout.getChildAt(mCurrentFocusStatus[0]);
            editText.setSelection(editText.getText().length());
            ResourceUtils.setViewFocusState(this, mCurrentFocusStatus[0], false, true);
        }
    }

    /**
     * Creates one view per control in order, so child indexes match control indexes.
     */
    private void initObjectDisplay() {
        int count = mControlsUtils.getControlsSize();
        for (int i = 0; i < count; i++) {
            addObject(mControlsUtils.getControlData(i), null, i);
        }
    }

    /**
     * Lets other classes set the focused child index and the second focus slot.
     */
    public void setCurrentFocusStatus(int pos, int isEditText){
        mCurrentFocusStatus[0] = pos;
        mCurrentFocusStatus[1] = isEditText;
    }

    /**
     * Text blocks are added directly or, while a handler exists (worker thread calls), posted to
     * the main thread; picture, doodle and handwrite become images, while video and record get
     * their own rows and any other type becomes a generic attachment row.
     */
    private void addObject(final ControlsUtils.CONTROL_DATA controlData, final Object meta, final int pos) {
        Log.d("alexlee", "addObject" + meta);
        if ("text".equals(controlData.type)) {
            if (mHandler != null) {
                mSaveRunnable = new Runnable() {

                    @Override
                    public void run() {
                        addEditText(CreateNewNoteActivity.this, controlData, pos);
                    }
                };
                mHandler.post(mSaveRunnable);
            } else {
                addEditText(this, controlData, pos);
            }
        } else if ("picture".equals(controlData.type)
                || "doodle".equals(controlData.type)
                || "handwrite".equals(controlData.type)) {
            addImage(controlData, meta, pos);
        } else if ("video".equals(controlData.type)) {
            addVideo(controlData, pos);
        } else if ("record".equals(controlData.type)) {
            addRecord(controlData, pos);
        } else {
            addOther(controlData, pos);
        }
    }

    /**
     * Builds a text block with the shared XML attributes and no background; only the block at
     * position 0 gets the hint and the "hinttext" tag.
     */
    public EditText addEditText(Context context, ControlsUtils.CONTROL_DATA controlData, int pos) {
        final EditText mEditText = new EditText(context, mEditTextAttributeSet);
        mEditText.setBackgroundDrawable(null);
        mEditText.setText(controlData.content);
        if (pos == 0) {
            mEditText.setHint(R.string.tap_to_enter);
            mEditText.setTag("hinttext");
        }
        mEditText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(NOTE_CONTENT_EDITTEXT_MAX_LENGTH + 1)
        });
        // beforeLen keeps the length before each edit so afterTextChanged can work out how many
        // characters were just inserted.
        mEditText.addTextChangedListener(new TextWatcher() {
            int beforeLen;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeLen = s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The undo removes exactly the inserted range ending at the cursor. Typing one
                // character into a 5000-character block gives 5001, inputLen 1, so that character
                // is deleted, the cursor moves back one and the key sound or vibration plays.
                if (mEditText.getText().toString().length() > NOTE_CONTENT_EDITTEXT_MAX_LENGTH) {
                    int selectionStart = mEditText.getSelectionStart();
                    int selectionEnd = mEditText.getSelectionEnd();
                    int inputLen = s.length() - beforeLen;
                    if ((selectionStart - inputLen) >= 0 && (selectionStart - inputLen) <= selectionEnd) {
                        s.delete(selectionStart - inputLen, selectionEnd);
                        int tempSelection = selectionStart;
                        // setText fires the watcher again, but the text is now within the limit,
                        // so it does not loop.
                        mEditText.setText(s);
                        mEditText.setSelection(tempSelection - inputLen);
                        playAudio();
                    }
                }
            }
        });
        mEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Lifting a finger records this block's current child index, which later inserts
                // and speech input use.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int index = mResourceLayout.indexOfChild(view);
                    Log.d(TAG, "addEditText index=" + index);
                    mCurrentFocusStatus[0] = index;
                }
                return false;
            }
        });

        // A failed insert closes the activity rather than leaving view and control indexes out of
        // step.
        try {
            mResourceLayout.addView(mEditText, pos);
        } catch (Exception e) {
            Log.d("alexlee", "e" + e.toString());
            Log.d(TAG, "addEditText addView Exception");
            CreateNewNoteActivity.this.finish();

        }
        return mEditText;
    }

    /**
     * Uses the control's content file name to load an icon from resource storage; with no icon it
     * shows an add-failed toast (posted when a handler exists) and adds no view.
     */
    private void addImage(ControlsUtils.CONTROL_DATA controlData, Object meta, int pos) {
        Log.d("alexlee", "addImage" + meta);
        Drawable drawable = null;
        if ("video".equals(controlData.type)) {
            drawable = ResourceUtils.getDrawableListIcon(
                    this, FileUtils.getResourceStoragePath(), controlData.name);
        } else {
            drawable = ResourceUtils.getDrawableListIcon(
                    this, FileUtils.getResourceStoragePath(), controlData.content);
        }
        if (drawable == null) {
            if (mHandler != null) {
                mSaveRunnable = new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(CreateNewNoteActivity.this,
                                getString(R.string.resource_add_failed), Toast.LENGTH_SHORT).show();
                    }
                };
                mHandler.post(mSaveRunnable);
            } else {
                Toast.makeText(this, getString(R.string.resource_add_failed), Toast.LENGTH_SHORT)
                        .show();
            }
            Log.e(TAG, "no available icon for file : " + controlData.content);
        } else {
            MyImageView image = new MyImageView(this);
            image.setImageType(1);
            image.setControlData(controlData);
            image.setImageDrawable(drawable);
            if (meta != null) {
                Log.d("alexlee", "setContentMeta" + meta);
                // The meta object from the drawing editor goes with the view, so a later doodle
                // edit can reopen it with editDoodleImage.
                image.setContentMeta(meta);
            }
            image.setImageHeight(drawable.getMinimumHeight());
            image.setImageWidth(drawable.getMinimumWidth());
            if ("handwrite".equals(controlData.type)) {
                // Handwrite images are scaled to the screen width keeping aspect ratio: minimum
                // size 540 by 200 on a 1080-pixel screen gives a height of 200 * 1080 / 540 = 400.
                int height = drawable.getMinimumHeight() * NoteApp.getInstance().getScreenWidth()
                        / drawable.getMinimumWidth();
                image.setHandwriteHeight(height);
            }
            addResource(controlData, image, drawable.getMinimumWidth(), pos);
        }
    }

    private void addVideo(ControlsUtils.CONTROL_DATA controlData, int pos) {
        View image =
                ResourceUtils.displayVideoAttachment(this, FileUtils.getResourceStoragePath()
                        + controlData.content);
        addResource(controlData, image, image.getHeight(), pos);
    }

    /**
     * A record control's size holds "duration|fileSize", and only the part before '|' is shown;
     * with a duration "00:05" and size S the string is "00:05|S" and the row shows "00:05". The
     * row spans the display width minus both horizontal paddings.
     */
    private void addRecord(ControlsUtils.CONTROL_DATA controlData, int pos) {
        LinearLayout recordLayout =
                ResourceUtils.displayRecordAttachment(this,
                        ResourceUtils.getDrawableListIcon(
                                this, FileUtils.getResourceStoragePath(),
                                "record"),
                        controlData.name,
                        controlData.size.substring(0,
                                controlData.size.indexOf("|")), controlData.time);
        addResource(controlData, recordLayout, getWindowManager().getDefaultDisplay().getWidth()
                - ResourceUtils.NOTE_OBJECT_PAD_HORIZONTAL * 2, pos);
    }

    private void addOther(ControlsUtils.CONTROL_DATA controlData, int pos) {
        LinearLayout otherLayout =
                ResourceUtils.displayOtherAttachment(this,
                        ResourceUtils.getDrawableListIcon(
                                this, null, controlData.content),
                        controlData.name, controlData.size,
                        controlData.time);
        addResource(controlData, otherLayout, getWindowManager().getDefaultDisplay().getWidth()
                - ResourceUtils.NOTE_OBJECT_PAD_HORIZONTAL * 2, pos);
    }

    /**
     * Record rows react only to taps on their icon; other objects react to taps anywhere. Every
     * object gets a long-click popup menu, and the view itself is inserted, posted through
     * mHandler when it exists.
     */
    private void addResource(final ControlsUtils.CONTROL_DATA controlData, final View view, int viewWidth,
            final int pos) {
        if ("record".equals(controlData.type)) {
            view.findViewById(R.id.recorder_icon).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mSoundRecorderView != null
                            && mSoundRecorderView.getPlayState() != 0) {

                        // A second tap on the row that is playing passes the tap to the player; a
                        // tap on another recording stops the current one and starts the new one.
                        if (mResourceLayout.indexOfChild(view) == mCurPlayRecord) {
                            mSoundRecorderView.doSoundRecorderViewClick();
                            return;
                        }
                        mSoundRecorderView.stopPlay();
                    }
                    mCurPlayRecord = mResourceLayout.indexOfChild(view);
                    mSoundRecorderView.playSoundRecord(CreateNewNoteActivity.this,
                            (LinearLayout) view, controlData);
                }
            });
        } else {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if ("handwrite".equals(controlData.type)) {
                        // a click on a handwrite image does nothing
                    } else if ("doodle".equals(controlData.type)) {
                        // editDoodleIndex marks the slot that resolveEditObject will refill with
                        // the edited image. The view is hidden while the editor covers it, and the
                        // page scrolls so the image sits above the editor's toolbar.
                        editDoodleIndex = mResourceLayout.indexOfChild(view);
                        mCreateSkitchInfo.initDoodle();
                        view.setVisibility(View.INVISIBLE);
                        adjustScrollBarByImageView((MyImageView) view);
                        // Images without meta, such as those loaded from a stored note, open as
                        // plain pictures; those with meta reopen their drawing data.
                        if (((MyImageView) view).getContentMeta() == null) {
                            mCreateSkitchInfo.editNormalImage((MyImageView) view);
                        } else {
                            mCreateSkitchInfo.editDoodleImage((MyImageView) view);
                        }
                    } else if ("picture".equals(controlData.type)) {
                        FileUtils.viewFile(CreateNewNoteActivity.this, controlData.content);
                    } else {
                        FileUtils.viewFile(CreateNewNoteActivity.this, controlData.content);
                    }
                }
            });
        }
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                onObjectClick(view, controlData);
                return true;
            }
        });
        if (mHandler != null) {
            mSaveRunnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        mResourceLayout.addView(view, pos);
                    } catch (Exception e) {
                        Log.d(TAG, "addResource addView Exception");
                        CreateNewNoteActivity.this.finish();
                       }

                }
            };
            mHandler.post(mSaveRunnable);
        } else {
            try {
                mResourceLayout.addView(view, pos);
            } catch (Exception e) {
                Log.d(TAG, "addResource addView Exception");
                CreateNewNoteActivity.this.finish();

               }
        }

    }

    private void onObjectTouch(View view, float x) {
        int index = mResourceLayout.indexOfChild(view);
        Log.d(TAG, "click resource index : " + index);
        mCurrentFocusStatus[0] = index;
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        boolean z = (x < (screenWidth / 2)) ? true : false;
        ResourceUtils.setViewFocusState(this, mCurrentFocusStatus[0], z, true);
    }

    /**
     * An index of -1 stands for the location row, whose removal just clears the address and map.
     * Any other index removes the view and control, queues the file for deletion at save and
     * merges the two text blocks that now meet.
     */
    private void CreateDeleteObjectAlertDlg(final ControlsUtils.CONTROL_DATA controlData, final int index,
            int titleId) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(titleId))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (index == -1) {
                            addressString = null;
                            locationMapFileName = "";
                            updateLocationDisplay();
                        } else {
                            mResourceLayout.removeViewAt(index);
                            deleteObject(index, controlData);
                            resolveEditText(index);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                    }
                })

                .show();
    }

    /**
     * Hides the keyboard and stops playback before showing the object's action menu.
     */
    private void onObjectClick(View view, ControlsUtils.CONTROL_DATA controlData) {
        hideSoftKeyBoard();
        if (mSoundRecorderView != null
                && mSoundRecorderView.getPlayState() != 0) {
            mSoundRecorderView.stopPlay();
        }
        createObjectPopupWindow(view, controlData);
    }

    /**
     * Menus depend on the object: the location row offers only delete, pictures offer share,
     * doodle and delete, recordings and other files offer rename, share and delete, and the rest
     * offer share and delete.
     */
    private void createObjectPopupWindow(final View view, final ControlsUtils.CONTROL_DATA controlData) {
        final ListPopupWindow objectListPopup = new ListPopupWindow(this, null);
        objectListPopup.setAnchorView(view);

        String[] items =
                new String[] {
                        getResources().getString(R.string.share),
                        getResources().getString(R.string.delete)
                };
        String[] PictureItems =
                new String[] {
                        getResources().getString(R.string.share),
                        getResources().getString(R.string.doodle),
                        getResources().getString(R.string.delete)
                };
        String[] AttachmentItems =
                new String[] {
                        getResources().getString(R.string.rename),
                        getResources().getString(R.string.share),
                        getResources().getString(R.string.delete)
                };
        String[] LocationItems =
                new String[] {
                        getResources().getString(R.string.delete)
                };
        ArrayAdapter<String> objectListAdapter = null;
        if (view == mLocationRelativeLayout) {
            objectListAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                            LocationItems);
        } else if ("picture".equals(controlData.type)) {
            objectListAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                            PictureItems);

        } else if ("record".equals(controlData.type)
                || "other".equals(controlData.type)) {
            objectListAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                            AttachmentItems);
        } else {
            objectListAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                            items);
        }

        objectListPopup.setAdapter(objectListAdapter);
        objectListPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View item, int pos, long id) {
                // The chosen action is found by comparing the row's label with the localized
                // strings.
                String itemTitle = ((Adapter) parent.getAdapter()).getItem(pos).toString();
                Log.d(TAG, "itemTitle=" + itemTitle);
                int index;
                if (itemTitle.equals(getResources().getString(R.string.doodle))) {
                    editDoodleIndex = mResourceLayout.indexOfChild(view);
                    mCreateSkitchInfo.initDoodle();
                    View childView = view;
                    // When the anchor is a row layout, its second child is the image to edit.
                    if (view instanceof LinearLayout) {
                        childView = ((LinearLayout) view).getChildAt(1);
                    }
                    childView.setVisibility(View.INVISIBLE);
                    adjustScrollBarByImageView((MyImageView) childView);
                    if ("doodle".equals(controlData.type)) {
                        mCreateSkitchInfo.editDoodleImage((MyImageView) childView);
                    } else {
                        mCreateSkitchInfo.editNormalImage((MyImageView) childView);
                    }
                } else if (itemTitle.equals(getResources().getString(R.string.rename))) {
                    index = mResourceLayout.indexOfChild(view);
                    CreateAlertDialog.CreateRenameObjectAlertDlg(CreateNewNoteActivity.this,
                            mControlsUtils.getControlData(index), index);
                } else if (itemTitle.equals(getResources().getString(R.string.share))) {
                    ResourceUtils.shareObject(CreateNewNoteActivity.this, controlData.content);
                } else if (itemTitle.equals(getResources().getString(R.string.delete))) {
                    // Before confirming, the lengths of the text blocks on either side are added
                    // up; 3000 + 2500 = 5500 exceeds 5000, so the dialog warns that the merged
                    // text will be cut to 5000 characters.
                    index = -1;
                    int titleId = R.string.note_delete;
                    if (view != mLocationRelativeLayout) {
                        index = mResourceLayout.indexOfChild(view);
                        EditText preEditText = (EditText) mResourceLayout.getChildAt(index - 1);
                        EditText nextEditText = (EditText) mResourceLayout.getChildAt(index + 1);
                        if ((preEditText.getText().length() + nextEditText.getText().length()) > NOTE_CONTENT_EDITTEXT_MAX_LENGTH) {
                            titleId = R.string.note_delete_exceed_length;
                        }
                    }
                    CreateDeleteObjectAlertDlg(controlData, index, titleId);
                }
                objectListPopup.dismiss();
            }
        });
        // The popup is centred horizontally on the anchor and normally rises by half its height.
        // If that midpoint lies within NOTE_OBJECT_Y_OFFSET of the top or bottom, the offset moves
        // it to mid-screen: bottom 1950, height 100 on a 2000-pixel screen with offset 150 gives
        // 1900 >= 1850, so the offset becomes 1950 - 1000 = 950.
        int width = getResources().getDimensionPixelSize(R.dimen.new_note_menu_width);
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewBottom = location[1] + view.getHeight();
        int verticalOffset = view.getHeight() / 2;
        if (((viewBottom - verticalOffset) <= NOTE_OBJECT_Y_OFFSET)
                || ((viewBottom - verticalOffset) >= (NoteApp.getInstance().getScreenHeight() -
                NOTE_OBJECT_Y_OFFSET))) {
            verticalOffset = viewBottom - NoteApp.getInstance().getScreenHeight() / 2;
            Log.d(TAG, "re location=" + (viewBottom - verticalOffset));
        }
        objectListPopup.setModal(true);
        objectListPopup.setWidth(width);
        objectListPopup.setHeight(ListPopupWindow.WRAP_CONTENT);
        objectListPopup.setHorizontalOffset((view.getWidth() - width) / 2);
        objectListPopup.setVerticalOffset(0 - verticalOffset);
        objectListPopup.show();
    }

    public LinearLayout getResourceLayout() {
        return mResourceLayout;
    }

    /**
     * Replaces the control at pos with a copy carrying the new name and updates the label in the
     * row, which differs between record rows and other files.
     */
    public void setRenameTitle(ControlsUtils.CONTROL_DATA controlData, String renameTitle, int pos) {
        ControlsUtils.CONTROL_DATA newControlData = ControlsUtils.setControlData(
                controlData.type, controlData.content, renameTitle, controlData.size,
                controlData.time);
        mControlsUtils.setControl(newControlData, pos);
        TextView text = (TextView) mResourceLayout.getChildAt(pos).findViewById(
                "record".equals(controlData.type) ? R.id.recorder_name : R.id.file_name);
        text.setText(renameTitle);
    }

    /**
     * Estimates the image's top on screen from the stored action bar height (156 when none is
     * stored), the title height, the view's top and the scroll offset. It then scrolls so the
     * image sits just above the editor toolbar. Screen 2000, toolbar 300 and a 500 high image give
     * a target top of 1200; 156 + 100 + 1500 - 400 = 1356, so the page scrolls down by 156.
     */
    private void adjustScrollBarByImageView(MyImageView view) {
        SharedPreferences runNum =
                getSharedPreferences("count", Activity.MODE_PRIVATE);
        int actionbarHeight = runNum.getInt("actionbarHeight", 156);
        Log.d(TAG, "view top = " + view.getTop() + ", left = " + view.getLeft());
        Log.d(TAG, "title height = " + mTitleEditText.getHeight());
        Log.d(TAG, "ActionBar height = " + actionbarHeight);
        Log.d(TAG, "scroll offset = " + mScrollView.getScrollY());
        Log.d(TAG, "toolbar height = " + mCreateSkitchInfo.getToolBarHeight());
        int viewHeight = view.getHeight();
        int toolbarHeight = mCreateSkitchInfo.getToolBarHeight();
        int scrollOffset = mScrollView.getScrollY();
        int titleHeight = mTitleEditText.getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int totalHeight = dm.heightPixels;
        int doodleHeight = mCreateSkitchInfo.getDefaultMaxViewHeight();
        if (viewHeight < doodleHeight) {
            doodleHeight = viewHeight;
        }
        Log.d(TAG, "total Height = " + totalHeight);
        Log.d(TAG, "doodle Height = " + doodleHeight);
        int doodleTop = totalHeight - toolbarHeight - doodleHeight;
        int viewTop =
                actionbarHeight + titleHeight + view.getTop() - scrollOffset;
        int yOffset = viewTop - doodleTop;
        Log.w(TAG, "scroll new offset = " + yOffset);
        mScrollView.scrollBy(0, yOffset);
    }

    /**
     * Queues the object's file, plus the thumbnail stored in a video's name, for deletion after
     * save, and drops the first resource entry containing the file name. A focus at or after the
     * removed slot moves back 2, since the object and one merged text block disappear.
     */
    private void deleteObject(int pos, ControlsUtils.CONTROL_DATA controlData) {
        mControlsUtils.deleteControl(pos);
        mDeleteResourceFileNameList.add(controlData.content);
        if ("video".equals(controlData.type)) {
            mDeleteResourceFileNameList.add(controlData.name);
        }
        for (int i = 0; i < mResourceFileNameList.size(); i++) {
            if (mResourceFileNameList.get(i).contains(controlData.content)) {
                mResourceFileNameList.remove(i);
                break;
            }
        }
        if (mCurrentFocusStatus[0] >= pos) {
            mCurrentFocusStatus[0] -= 2;
        }
        Log.d(TAG, "mCurrentFocusStatus=" + mCurrentFocusStatus[0]);
        Log.d(TAG, "mResourceFileNameList=" + mResourceFileNameList);
    }

    /**
     * Nothing is merged when the removed object was first or last; otherwise two neighbouring text
     * blocks become one. "abc" and "def" give "abc\r\ndef"; the line break is added only when both
     * are non-empty, and the result is cut to 5000 characters.
     */
    private void resolveEditText(int pos) {
        if (mControlsUtils.getControlsSize() != pos) {
            if (pos == 0) {
                return;
            }
            if (("text".equals(mControlsUtils.getControlData(pos - 1).type))
                    && ("text".equals(mControlsUtils.getControlData(pos).type))) {
                EditText mEditText1 = (EditText) mResourceLayout.getChildAt(pos - 1);
                EditText mEditText2 = (EditText) mResourceLayout.getChildAt(pos);
                EditText mEditText;
                String content = mEditText1.getText().toString();
                if (!("".equals(content)) && !("".equals(mEditText2.getText().toString()))) {
                    content += "\r\n";
                }
                content += mEditText2.getText().toString();
                if (content.length() > NOTE_CONTENT_EDITTEXT_MAX_LENGTH) {
                    content = content.substring(0, NOTE_CONTENT_EDITTEXT_MAX_LENGTH);
                }
                // The block that keeps the merged text depends on which one had focus; the other
                // view is removed and its control deleted, so the two lists stay aligned.
                if (mCurrentFocusStatus[0] == (pos - 1)) {
                    mResourceLayout.removeView(mEditText1);
                    mEditText2.setText(content);
                    mEditText = mEditText2;
                } else {
                    mResourceLayout.removeView(mEditText2);
                    mEditText1.setText(content);
                    mEditText = mEditText1;
                }
                mEditText.setSelection(mEditText.length());
                ControlsUtils.CONTROL_DATA controlData =
                        ControlsUtils.setControlData("text", content, Float
                                .toString(mEditText.getTextSize()), Integer.toString(mEditText
                                .getHeight()), "");
                mControlsUtils.setControl(controlData, pos - 1);
                mControlsUtils.deleteControl(pos);
                ResourceUtils.setViewFocusState(this, mCurrentFocusStatus[0], false, true);
                Log.d(TAG, "0=" + mCurrentFocusStatus[0]);

            }
        }
    }

    private void clearListData() {
        mResourceFileNameList.clear();
        mAddResourceFileNameList.clear();
        mDeleteResourceFileNameList.clear();
    }

    /**
     * Called from onDestroy; it also drops the drawing helper, recorder and scroll view so they
     * are not used afterwards.
     */
    private void clearData() {
        clearListData();
        mResourceLayout.removeAllViews();
        mCreateSkitchInfo = null;
        mSoundRecorderView = null;
        mScrollView = null;
    }

    /**
     * Runs on SaveTask's worker thread. needSetReminder is checked before writing, because once
     * this note is stored it would match its own reminder time.
     */
    private void saveNote() {
        boolean isNeedSetReminder = needSetReminder();
        ContentValues values = new ContentValues();
        setNoteContent();
        String content = mControlsUtils.getControlsString();
        values.put("content", content);
        Log.d(TAG, "content=" + content);
        values.put("title", getNoteTitle());
        values.put("updated", (long) System.currentTimeMillis());
        values.put("notebook", notebookName);
        values.put("wallpaper", wallpaper);
        values.put("size", NoteUtils.getNoteSize(mControlsUtils, getNoteTitle()));
        // Runs before the address fields are added and fills drawable_src from the resource
        // entries.
        saveNoteResource(values);
        if (addressString != null) {
            values.put("address", addressString);
            values.put("map", locationMapFileName);
        } else {
            values.putNull("address");
            values.put("map", "");
        }
        String content_hash =
                FileUtils.mdByteToString(FileUtils.messageDigest(content.getBytes()));
        values.put("content_hash", content_hash);
        values.put("reminder", mReminderTime.toMillis(true));
        // reminder_status is -1 for a reminder already in the past and 0 for none or a future one.
        if (mReminderTime.toMillis(true) != 0
                && mReminderTime.toMillis(true) <= System.currentTimeMillis()) {
            values.put("reminder_status", -1);

        } else if (mReminderTime.toMillis(true) == 0
                || mReminderTime.toMillis(true) > System.currentTimeMillis()) {
            values.put("reminder_status", 0);
        }
        // An edited note is written only if it differs from the stored row, and each write gets a
        // new uuid; a new note also gets its creation time and takes its id from the insert.
        if (mState == STATE_EDIT) {
            if (!isEqual(getNotesDataByContentValues(values),
                    notesData.getNotesData(noteId))) {
                values.put("uuid", UUID.randomUUID().toString());
                notesData.updateNoteData(noteId, values);
            }
        } else {
            values.put("uuid", UUID.randomUUID().toString());
            values.put("created", System.currentTimeMillis());
            noteId = notesData.saveNoteData(values);
        }
        // Resource rows are written after the insert so they carry the new note id.
        saveResource();
        if (isNeedSetReminder) {
            setReminder();
        }
    }

    /**
     * A reminder is scheduled only when one is set and no stored note already has that exact time;
     * e.g. resaving a note whose reminder is unchanged finds itself and schedules nothing.
     */
    private boolean needSetReminder() {
        boolean result = false;
        Long time = mReminderTime.toMillis(true);
        if (time != 0) {
            ArrayList<NotesData.NOTES_DATA> reminderNotesData = notesData.getReminderNotesData(time);
            if (reminderNotesData == null || reminderNotesData.size() == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Using noteId as request code gives each note its own alarm, and FLAG_UPDATE_CURRENT
     * refreshes that alarm's extras when the note is saved again.
     */
    private void setReminder() {
        Intent intent = new Intent(this, ReminderReceiver.class);
        intent.putExtra("reminderTime", mReminderTime.toMillis(true));
        PendingIntent sender = PendingIntent.getBroadcast(this, noteId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, mReminderTime.toMillis(true), sender);
    }

    /**
     * Rebuilds a row object from the values saveNote prepared; longitude and latitude are not put
     * there, so they read as 0.
     */
    private NotesData.NOTES_DATA getNotesDataByContentValues(ContentValues values) {
        NotesData.NOTES_DATA notesData = new NotesData.NOTES_DATA();
        notesData.title = values.getAsString("title");
        notesData.content = values.getAsString("content");
        notesData.notebook = values.getAsString("notebook");
        notesData.drawableSrc = values.getAsString("drawable_src");
        Integer value = values.getAsInteger("longitude");
        notesData.longitude = (value != null) ? value.intValue() : 0;
        value = values.getAsInteger("latitude");
        notesData.latitude = (value != null) ? value.intValue() : 0;
        notesData.address = values.getAsString("address");
        notesData.map = values.getAsString("map");
        notesData.wallpaper = values.getAsString("wallpaper");
        notesData.size = values.getAsString("size");
        notesData.content_hash = values.getAsString("content_hash");
        notesData.uuid = values.getAsString("uuid");
        notesData.reminder = values.getAsLong("reminder");
        return notesData;
    }

    /**
     * Two nulls are equal and one null is not; otherwise a null map in the second argument is set
     * to "" before comparing title, content hash, notebook, resources, address, map, wallpaper and
     * reminder. Size, uuid and times are not compared.
     */
    private boolean isEqual(NotesData.NOTES_DATA oldData, NotesData.NOTES_DATA newData) {
        boolean result = false;
        if (oldData == null && newData == null) {
            result = true;
        } else if (oldData == null && newData != null || oldData != null && newData == null) {
            result = false;
        } else {
            if (newData.map == null) {
                newData.map = "";
            }
            result = TextUtils.equals(oldData.title, newData.title)
                    && TextUtils.equals(oldData.content_hash, newData.content_hash)
                    && TextUtils.equals(oldData.notebook, newData.notebook)
                    && TextUtils.equals(oldData.drawableSrc, newData.drawableSrc)
                    && TextUtils.equals(oldData.address, newData.address)
                    && TextUtils.equals(oldData.map, newData.map)
                    && TextUtils.equals(oldData.wallpaper, newData.wallpaper)
                    && oldData.reminder == newData.reminder;
        }
      return result;
    }

    /**
     * drawable_src is the entries joined with no separator, each already wrapped in < and >, or
     * SQL NULL when the note has no files.
     */
    private void saveNoteResource(ContentValues values) {
        int length = mResourceFileNameList.size();
        if (length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(mResourceFileNameList.get(i));
            }
            values.put("drawable_src", sb.toString());
        } else {
            Log.d(TAG, "else=");
            values.putNull("drawable_src");
        }
    }

    /**
     * In edit mode the note's old resource rows are removed first (only when the stored note
     * listed files), then one row is written per current entry. One ContentValues is reused, each
     * call overwriting the same keys.
     */
    private void saveResource() {
        if (mState == STATE_EDIT) {
            deleteResourceData();
        }

        int length = mResourceFileNameList.size();
        if (length > 0) {
            ContentValues resourceValues = new ContentValues();

            for (int i = 0; i < mResourceFileNameList.size(); i++) {
                saveResourceData(resourceValues, mResourceData, mResourceFileNameList.get(i));
            }

        }
    }

    /**
     * Parses "<fileName|size>": the name runs from after '<' to the first '|', the hash is its
     * first 32 characters and the size lies between '|' and the closing character. For "<" + a
     * 32-character hash + ".jpg|2048>", the name is the hash plus ".jpg" and the size "2048". A
     * name shorter than 32 characters would throw.
     */
    private void saveResourceData(ContentValues values, ResourceData data, String resource) {
        // <F37C8BDA68C342EE179FFB1BB01A7FD300000226|2993631>
        int start =
                resource.indexOf('<')
                        + 1;
        int end = resource.indexOf('|');
        String fileName = resource.substring(start, end);
        String hash =
                fileName.substring(0, 32);
        String fileSize =
                resource.substring(
                        end + 1,
                        resource.length() - 1);
        Log.d(TAG, "resource file " + fileName + ";;" + fileSize);
        values.put("hash", hash);
        values.put("name", fileName);
        values.put("size", fileSize);
        values.put("note_id", noteId);
        data.saveResourceData(values);
    }

    private void deleteResourceData() {
        if (mNotesData != null && mNotesData.drawableSrc != null) {
            mResourceData.deleteResourceDataByNoteId(noteId);
        }
    }

    /**
     * A typed title wins; otherwise the first non-empty text block is used, cut to 36 characters.
     * Failing that, the type of control 1, the first object after the opening text block, picks a
     * label, and a located note gets the location label; if nothing applies the title is "".
     */
    private String getNoteTitle() {
        String title = "";
        if (mTitleEditText != null) {
            title = mTitleEditText.getText().toString();
        }
        if ("".equals(title)) {
            for (int i = 0; i < mControlsUtils.getControlsSize(); i++) {
                if ("text".equals(mControlsUtils.getControlData(i).type)) {
                    title =
                            StringUtils.getLimitedString(mControlsUtils.getControlData(i).content,
                                    TITLE_CHAR_COUNT);
                    Log.d(TAG, "i" + i + ":title=" + title);
                    if (!("".equals(title))) {
                        break;
                    }
                }
            }
            if ("".equals(title) && mControlsUtils.getControlsSize() > 1) {
                String type = mControlsUtils.getControlData(1).type;
                if ("picture".equals(type)) {
                    title = getResources().getString(R.string.picture_note);
                } else if ("doodle".equals(type)) {
                    title = getResources().getString(R.string.doodle_note);
                } else if ("handwrite".equals(type)) {
                    title = getResources().getString(R.string.handwrite_note);
                } else if ("record".equals(type)) {
                    title = getResources().getString(R.string.record_note);
                } else if ("video".equals(type)) {
                    title = getResources().getString(R.string.video_note);
                } else if ("other".equals(type)) {
                    title = getResources().getString(R.string.file_note);
                }
            }
            if ("".equals(title) && addressString != null) {
                title = getResources().getString(R.string.location_note);
            }
            return title;
        } else {
            return title;
        }
    }

    /**
     * Copies on-screen state back into the controls before serializing: doodles are copied as they
     * are, handwrite names are set to "saved", and each text control takes the text of the
     * EditText at the same index.
     */
    private void setNoteContent() {
        Log.d(TAG, "mControlsUtils=" + mControlsUtils.getControlsString());
        for (int i = 0; i < mControlsUtils.getControlsSize(); i++) {
            if ("doodle".equals(mControlsUtils.getControlData(i).type)) {
                ControlsUtils.CONTROL_DATA controlData =
                        ControlsUtils.setControlData("doodle",
                                mControlsUtils.getControlData(i).content,
                                mControlsUtils.getControlData(i).name,
                                mControlsUtils.getControlData(i).size,
                                mControlsUtils.getControlData(i).time);
                mControlsUtils.setControl(controlData, i);
            } else if ("handwrite".equals(mControlsUtils.getControlData(i).type)) {
                ControlsUtils.CONTROL_DATA controlData =
                        ControlsUtils.setControlData("handwrite",
                                mControlsUtils.getControlData(i).content,
                                "saved",
                                mControlsUtils.getControlData(i).size,
                                mControlsUtils.getControlData(i).time);
                mControlsUtils.setControl(controlData, i);
            } else {
                if (mResourceLayout.getChildAt(i) instanceof EditText) {
                    ControlsUtils.CONTROL_DATA controlData =
                            ControlsUtils
                                    .setControlData(
                                            "text",
                                            ((EditText) mResourceLayout.getChildAt(i)).getText()
                                                    .toString(),
                                            mControlsUtils.getControlData(i).name,
                                            mControlsUtils.getControlData(i).size, "");
                    mControlsUtils.setControl(controlData, i);
                }
            }
        }

    }

    /**
     * List positions start after the first two notebook entries, hence the +2 when reading the
     * name.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        mNotebookItemPos = itemPosition;
        notebookName =
                NotebookData.mNotebookList.get(mNotebookItemPos
                        + 2).title;
        return true;
    }

    /**
     * Back is used up, in this order, by the drawing editor's back dialog, stopping playback or
     * cancelling a recording; only when none applies does it return false.
     */
    public boolean onBackPressedAtOtherState() {
        int mode = mCreateSkitchInfo.getEditMode();
        boolean result = true;
        if (mode == 2 || mode == 3) {
            mCreateSkitchInfo.showBackDialog();
        } else {
            if (mSoundRecorderView != null
                    && mSoundRecorderView.getPlayState() != 0) {
                mSoundRecorderView.stopPlay();

            } else if (mSoundRecorderView != null
                    && mSoundRecorderView.getState() != 0) {
                mSoundRecorderView.onCancel();
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * An empty note discards this session's files; if it was a stored note, that note is deleted
     * too. An unchanged note just closes, and a changed one asks whether to save.
     */
    @Override
    public void onBackPressed() {
        if (!onBackPressedAtOtherState()) {
            if (isEmptyNote()) {
                NoteUtils.deleteFiles(noteId, mResourceData, mAddResourceFileNameList);
                if (mState == STATE_EDIT) {
                    // The stored content is restored into the control list so deleteNote sees the
                    // files the saved note references.
                    mControlsUtils.setControls(mNotesData.content);
                    NoteUtils.deleteNote(this, mNotesData.id, mControlsUtils);
                    Toast.makeText(this, R.string.note_empty, Toast.LENGTH_SHORT).show();
                }
                finish();
            } else {
                if (!isNoteChanged()) {
                    Log.w(TAG, "no changes when edit note");
                    finish();
                    return;
                } else {
                    CreateBackAlertDlg();
                }
            }
        }
    }

    /**
     * Save first checks storage, where 0 means too little space and -1 an unavailable store, and
     * only then runs SaveTask; cancel deletes this session's files and closes.
     */
    private void CreateBackAlertDlg() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.back_dialog_title))
                .setMessage(getResources().getString(R.string.discard_modify))
                .setPositiveButton(R.string.handwrite_save, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        int intStorageState = NoteApp.getInstance().hasEnoughInternalStorage();
                        if (intStorageState == 0) {
                            Toast.makeText(
                                    CreateNewNoteActivity.this,
                                    getString(R.string.phone_not_enough),
                                    Toast.LENGTH_SHORT).show();
                        } else if (intStorageState == -1) {
                            Toast.makeText(
                                    CreateNewNoteActivity.this,
                                    getString(R.string.storage_occupy_prompt),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            SaveTask task =
                                    new SaveTask(CreateNewNoteActivity.this);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        NoteUtils.deleteFiles(getNoteId(), mResourceData,
                                mAddResourceFileNameList);
                        finish();
                    }
                })

                .show();
    }

    /**
     * Everything that plays, records or listens is stopped when the activity leaves the
     * foreground, and the screen-on flag is cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mTitleEditText.removeTextChangedListener(mTitleLimit);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mSoundRecorderView != null
                && mSoundRecorderView.getPlayState() != 0) {
            mSoundRecorderView.stopPlay();
        }
        if (mSoundRecorderView != null
                && mSoundRecorderView.getState() == SoundRecorderView.STATE_RECORD) {
            mSoundRecorderView.onStop();
        }
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }

        if (mRecordToTextDialog != null) {
            mRecordToTextDialog.stopRecordToText();
        }
    }

    /**
     * Only the location row has this long-click menu; other objects set their own long-click
     * listener in addResource.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view == mLocationRelativeLayout) {
            hideSoftKeyBoard();
            createObjectPopupWindow(view, null);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick view=" + view);
        if (view == saveActionView) {
            int intStorageState = NoteApp.getInstance().hasEnoughInternalStorage();
            if (intStorageState == 0) {
                Toast.makeText(this, getString(R.string.phone_not_enough),
                        Toast.LENGTH_SHORT).show();
            } else if (intStorageState == -1) {
                Toast.makeText(this, getString(R.string.storage_occupy_prompt),
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                // In drawing mode the save button only finishes the drawing; the note itself is
                // saved on a later press.
                int mode = mCreateSkitchInfo.getEditMode();
                if (mode == 2) {
                    mCreateSkitchInfo.onDoodleDone();
                } else if (mode == 3) {
                    mCreateSkitchInfo.onHandwriteDone();
                } else {
                    if (mSoundRecorderView != null
                            && mSoundRecorderView.getState() == SoundRecorderView.STATE_RECORD) {
                        mSoundRecorderView.onStop();
                    }
                    if (mSoundRecorderView != null
                            && mSoundRecorderView.getPlayState() != 0) {
                        mSoundRecorderView.stopPlay();
                    }
                    // An unchanged note closes without writing; a changed non-empty note is saved
                    // in the background; a changed but empty one is discarded, and deleted if it
                    // was stored.
                    if (!isNoteChanged()) {
                        Log.w(TAG, "no changes when edit note");
                        finish();
                        return;
                    } else {
                        if (!isEmptyNote()) {
                            SaveTask task =
                                    new SaveTask(CreateNewNoteActivity.this);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
                        } else {
                            NoteUtils.deleteFiles(noteId, mResourceData, mAddResourceFileNameList);
                            if (mState == STATE_EDIT) {
                                mControlsUtils.setControls(mNotesData.content);
                                NoteUtils.deleteNote(CreateNewNoteActivity.this, mNotesData.id,
                                        mControlsUtils);
                            }
                            Toast.makeText(CreateNewNoteActivity.this, R.string.note_empty,
                                    Toast.LENGTH_SHORT).show();
                            finish();

                        }
                    }
                }
            }
        } else if (view == cancelActionView) {
            // Cancel cancels a recording, leaves drawing mode if active, and otherwise deletes the
            // files added this session and closes without saving.
            if (mSoundRecorderView != null
                    && mSoundRecorderView.getState() == SoundRecorderView.STATE_RECORD) {
                mSoundRecorderView.onCancel();
            }
            int mode = mCreateSkitchInfo.getEditMode();
            if (mode == 2 || mode == 3) {
                mCreateSkitchInfo.giveupDoodleOrHandwrite();
            } else {
                NoteUtils.deleteFiles(noteId, mResourceData, mAddResourceFileNameList);
                finish();
            }
        } else {
            // Every insert action hides the keyboard and requires enough storage first.
            hideSoftKeyBoard();
            int intStorageState = NoteApp.getInstance().hasEnoughInternalStorage();
            if (intStorageState == 0) {
                Toast.makeText(this, getString(R.string.phone_not_enough),
                        Toast.LENGTH_SHORT).show();
            } else if (intStorageState == -1) {
                Toast.makeText(this, getString(R.string.storage_occupy_prompt),
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                if (view == mLocationRelativeLayout) {
                    startLocation();
                } else if (view == mRecordButton) {
                    // The toolbar record button starts speech-to-text; audio recording is reached
                    // from the insert menu.
                    startRecordToText();
                } else if (view == mCameraButton) {
                    if (!needPrompt(NEED_CAMERA_PROMPT)) {
                        startCamera();
                    }
                } else if (view == mGalleryButton) {
                    startGallery();
                } else if (view == mHandwriteButton) {
                    if (mSoundRecorderView != null
                            && mSoundRecorderView.getPlayState() != 0) {
                        mSoundRecorderView.stopPlay();
                    }
                    startHandwrite();
                } else if (view == mDoodleButton) {
                    if (mSoundRecorderView != null
                            && mSoundRecorderView.getPlayState() != 0) {
                        mSoundRecorderView.stopPlay();
                    }
                    startDoodle();
                } else if (view == mInsertButton) {
                    createInsertListPopupWindow(view);
                }
            }
        }
    }

    /**
     * The location item is hidden when the location package is absent; the click listener is set
     * after show, which still works since clicks come later.
     */
    private void createInsertListPopupWindow(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.new_note_menu, popupMenu.getMenu());
        if (!isLocationButtonDisplay()) {
            popupMenu.getMenu().findItem(R.id.note_add_location).setVisible(false);
        }
        try {
            popupMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                menuItemSelected(item);
                return true;
            }
        });
    }

    /**
     * Video and audio recording honour the opt-out prompts; moving a notebook only changes
     * notebookName, which is written at save.
     */
    protected void menuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.note_add_video) {
            if (!needPrompt(NEED_VIDEO_PROMPT)) {
                startVideo();
            }
        } else if (item.getItemId() == R.id.note_add_record) {
            if (mSoundRecorderView != null
                    && mSoundRecorderView.getPlayState() != 0) {
                mSoundRecorderView.stopPlay();
            }
            if (!needPrompt(NEED_RECORD_PROMPT)) {
                startRecord();
            }
        } else if (item.getItemId() == R.id.note_add_file) {
            startResource();
        } else if (item.getItemId() == R.id.note_add_location) {
            startLocation();
        } else if (item.getItemId() == R.id.note_add_move) {
            MoveNotebookDialog moveDlg = new MoveNotebookDialog(CreateNewNoteActivity.this,
                    notebookName);
            moveDlg.setOnMoveCompleteListener(new MoveNotebookDialog.OnMoveCompleteListener() {

                @Override
                public void onMoveComplete(String notebook) {
                    notebookName = notebook;
                }
            });
        } else if (item.getItemId() == R.id.note_add_skin) {
            if (mSoundRecorderView != null
                    && mSoundRecorderView.getPlayState() != 0) {
                mSoundRecorderView.stopPlay();
            }
            @SuppressWarnings("unused")
            SetWallpaperDialog setWallpaperDialog =
                    new SetWallpaperDialog(CreateNewNoteActivity.this, wallpaper);
        }
    }

    /**
     * Same +2 offset into the notebook list as onNavigationItemSelected.
     */
    public void onMoveItemSelected(int position) {
        mNotebookItemPos = position;
        notebookName = NotebookData.mNotebookList.get(mNotebookItemPos
                + 2).title;
    }

    /**
     * An existing location is passed back as its JSON with an added "InitLocation" of
     * "SpecificLocation" so the map opens there; if the JSON does not parse, the map opens without
     * it.
     */
    public void startLocationActivity() {
        Intent intent = new Intent();
        intent.setAction("com.talletia.lbs.SHOW");
        if (addressString != null) {
            try {
                JSONObject root = new JSONObject(addressString);
                root.put("InitLocation", "SpecificLocation");
                intent.putExtra("MapParam", root.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        startActivityForResult(intent, START_LOCATION_RESULT);
    }

    private void startLocation() {
        Log.d(TAG, "startLocation");
        startLocationActivity();
    }

    private void startRecord() {
        Log.d(TAG, "startRecord");
        mSoundRecorderView.initSoundRecord(mOnSoundRecorderListener);
    }

    /**
     * The camera writes into a temp file exposed through NoteFileProvider with write permission;
     * any failure, such as no camera app, is only logged.
     */
    private void startCamera() {
        Log.d(TAG, "startCamera");
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            tempFile = FileUtils.createFile(FileUtils.getTempStoragePath() + CAMERA_TEMP_NAME);
            Uri uri = NoteFileProvider.getUri(tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, START_CAMERA_RESULT);
        } catch (Exception e) {
            Log.d(TAG, "startCamera Exception");
        }
    }

    private void startVideo() {
        Log.d(TAG, "startVideo");
        try {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Recording is capped at 300 seconds with quality 0, the low quality setting.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 300);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            tempFile = FileUtils.createFile(FileUtils.getTempStoragePath() + VIDEO_TEMP_NAME);
            Uri uri = NoteFileProvider.getUri(tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, START_VIDEO_RESULT);
        } catch (Exception e) {
            Log.d(TAG, "startVideo Exception");
        }
    }

    private void startGallery() {
        Log.d(TAG, "startGallery");
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, START_GALLERY_RESULT);
        } catch (Exception e) {
            Log.e("WallpaperListAdapter", "open gallery failed : " + e);
            Toast.makeText(this, R.string.open_gallery_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void startHandwrite() {
        Log.d(TAG, "startHandwrite");
        mCreateSkitchInfo.addHandWrite();
    }

    private void startDoodle() {
        Log.d(TAG, "startDoodle");
        mCreateSkitchInfo.addDoodle();
    }

    private void hideSoftKeyBoard() {
        final InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && mResourceLayout != null
                && mResourceLayout.getChildAt(0) != null) {
            inputMethodManager.hideSoftInputFromWindow(mResourceLayout
                    .getChildAt(0).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Tries the external file manager first and falls back to the in-app FilerActivity when that
     * launch throws; both return fileName and currentDir extras for addResourceFile.
     */
    private void startResource() {
        Log.d(TAG, "startResource");
        Intent intent = new Intent();
        try {
            intent.setClassName("talletia.com.cn.filer", "talletia.com.cn.filer.FilerActivity");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra("supportiveData", "attach");
            startActivityForResult(intent, START_RESOURCE_RESULT);
        } catch (Exception e) {
            intent = new Intent(this, FilerActivity.class);
            intent.setAction("cloudnotepad.getattach");
            startActivityForResult(intent, START_RESOURCE_RESULT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked wallpaper is sent to a crop activity sized to 80% of the screen, e.g. 1080 by
        // 2340 gives 864 by 1872, writing into the wallpaper temp file; its result returns as
        // START_WALLPAPER_SET_RESULT.
        if (requestCode == START_WALLPAPER_PICK_RESULT && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Intent intent = new Intent("com.android.camera.action.CROP", data.getData());
                intent.setDataAndType(data.getData(), "image/*");
                intent.putExtra("crop", "true");
                int width = (int) (0.8 * NoteApp.getInstance().getScreenWidth());
                int height = (int) (0.8 * NoteApp.getInstance().getScreenHeight());
                intent.putExtra("aspectX", width);
                intent.putExtra("aspectY", height);
                intent.putExtra("outputX", width);
                intent.putExtra("outputY", height);
                tempFile = FileUtils.createFile(FileUtils.getTempStoragePath()
                        + WALLPAPER_TEMP_NAME);
                Uri uri = NoteFileProvider.getUri(tempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.d(TAG, "START_WALLPAPER_SET_RESULT");
                startActivityForResult(intent, START_WALLPAPER_SET_RESULT);
            } else {
                Toast.makeText(this, getString(R.string.file_forbidden),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        } else if (requestCode != START_WALLPAPER_SET_RESULT
                && requestCode != START_LOCATION_RESULT
                && mControlsUtils.getControlsSize() >= 20) {
            Toast.makeText(this, getString(R.string.max_resources_number), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Location results are handled even when cancelled, since saveFile ignores null data;
        // other results need RESULT_OK. setHandler runs first so the task's view changes can be
        // posted.
        if (resultCode == Activity.RESULT_OK || requestCode == START_LOCATION_RESULT) {
                setHandler();
                AddFileTask task = new AddFileTask(CreateNewNoteActivity.this,
                    requestCode, data,null,null,null);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);
        }
    }

    /**
     * Runs on AddFileTask's worker thread and dispatches by request code.
     */
    private void saveFile(int requestCode, Intent data) {
        Log.d(TAG, "requestCode=" + requestCode);
        if (requestCode == START_LOCATION_RESULT) {
            Log.d(TAG, "START_LOCATION_RESULT");
            if (data != null) {
                addLocationInfo(data);
            }
        } else if (requestCode == START_CAMERA_RESULT) {
            Log.d(TAG, "START_CAMERA_RESULT");
            addCameraFile(data);
        } else if (requestCode == START_VIDEO_RESULT) {
            Log.d(TAG, "START_VIDEO_RESULT");
            addVideoFile(data);
        } else if (requestCode == START_GALLERY_RESULT) {
            Log.d(TAG, "START_GALLERY_RESULT");
            if (data != null) {
                addGalleryFile(data.getData());
            }
        } else if (requestCode == START_RESOURCE_RESULT) {
            Log.d(TAG, "START_RESOURCE_RESULT");
            if (data != null) {
                addResourceFile(data);
            }
        } else if (requestCode == START_WALLPAPER_SET_RESULT) {
            Log.d(TAG, "START_WALLPAPER_SET_RESULT");
            setWallpaperFromGallery();
        }
    }

    /**
     * Names the cropped image by its hash, moves it into wallpaper storage and applies it through
     * mHandler; a failed decode shows a toast instead.
     */
    private void setWallpaperFromGallery() {
        String filePathString =
                FileUtils.getTempStoragePath() + WALLPAPER_TEMP_NAME;
        wallpaper = FileUtils.getFileHashname(filePathString, ".jpg");
        if (wallpaper != null) {
            FileUtils.renameTo(filePathString, FileUtils.getWallPaperStoragePath()
                    + wallpaper);
            final Drawable wallpaperDrawable =
                    ResourceUtils.getDrawableFromFileContent(this,
                            FileUtils.getWallPaperStoragePath(), wallpaper);
            if (wallpaperDrawable == null) {
                String toastText =
                        getText(R.string.set_wallpaper_failed).toString();
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            } else {
                if (mHandler != null) {
                    mSaveRunnable = new Runnable() {

                        @Override
                        public void run() {
                            getWindow().setBackgroundDrawable(wallpaperDrawable);
                        }
                    };
                    mHandler.post(mSaveRunnable);
                } else {
                    Log.e(TAG, "mHandler = null in setWallpaperFromGallery");
                }
                if (tempFile != null) {
                    tempFile.delete();
                }
            }
        }
    }

    /**
     * A missing MapParam shows a location-failure toast; otherwise the map screenshot is saved and
     * the location row is refreshed on the main thread.
     */
    private void addLocationInfo(Intent data) {
        addressString = data.getStringExtra("MapParam");
        Log.d(TAG, "address=" + addressString);
        if (addressString == null) {
            if (mHandler != null) {
                mSaveRunnable = new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(CreateNewNoteActivity.this,
                                getString(R.string.location_fail), Toast.LENGTH_SHORT).show();
                    }
                };
                mHandler.post(mSaveRunnable);
            } else {
                Log.e(TAG, "mHandler = null in addLocationInfo");
            }
        } else {
            String mapScreenshotFile = data.getStringExtra("MapScreenshot");
            if (mapScreenshotFile != null) {
                locationMapFileName = ResourceUtils.saveLocationMap(mapScreenshotFile);
            }
            if (mHandler != null) {
                mSaveRunnable = new Runnable() {

                    @Override
                    public void run() {
                        updateLocationDisplay();
                    }
                };
                mHandler.post(mSaveRunnable);
            } else {
                Log.e(TAG, "mHandler = null in addLocationInfo");
            }

        }

    }

    /**
     * Runs on the main thread from the recorder callback. The name uses the count before
     * incrementing, so the first recording is the plain label plus ".m4a" and the second adds "1".
     * The temp recording is copied to resource storage under its hash name and inserted after the
     * focused block.
     */
    private void addRecordFile(String timeString) {
        if (mControlsUtils.getControlsSize() >= 20) {
            Toast.makeText(this, getString(R.string.max_resources_number), Toast.LENGTH_SHORT)
                    .show();
        } else {
            String oriName = getRecordFileName() + ".m4a";
            voiceFileNum++;
            String fileNameString =
                    FileUtils.getFileHashname(FileUtils.getTempStoragePath()
                            + FileUtils.TEMP_RECORD_NAME, ".m4a");
            FileInputStream inputStream =
                    FileUtils.getFileData(FileUtils.getTempStoragePath()
                            + FileUtils.TEMP_RECORD_NAME);
            File recordFile =
                    FileUtils.copyFileData(inputStream, FileUtils.getResourceStoragePath(),
                            fileNameString);
            String sizeString =
                    ResourceUtils.resolveAddedFile(recordFile, fileNameString, mResourceFileNameList,
                            mAddResourceFileNameList);
            ControlsUtils.CONTROL_DATA controlData =
                    ControlsUtils.setControlData("record", fileNameString,
                            oriName, timeString + "|" + sizeString,
                            DataFormatUtils.formatYearMonthDayTimeString(this,
                                    System.currentTimeMillis()));
            resolveAddObject(controlData, null, mCurrentFocusStatus[0]);
        }
    }

    public String getRecordFileName() {
        String oriName = getResources().getString(R.string.sound_recorder);
        if (voiceFileNum > 0) {
            oriName += Integer.toString(voiceFileNum);
        }
        return oriName;
    }

    /**
     * The photo is read from the known temp path rather than from the result intent; the stored
     * copy is made by createThumbnailFile under the image's hash name.
     */
    private void addCameraFile(Intent data) {
        String filePathString =
                FileUtils.getTempStoragePath() + CAMERA_TEMP_NAME;
        Log.d(TAG, "filePathString=" + filePathString);
        String fileNameString =
                FileUtils.getFileHashname(filePathString, ".jpg");
        File cameraFile =
                FileUtils.createThumbnailFile(new File(filePathString),
                        FileUtils.getResourceStoragePath() + fileNameString);
        String sizeString =
                ResourceUtils.resolveAddedFile(cameraFile, fileNameString, mResourceFileNameList,
                        mAddResourceFileNameList);
        if (tempFile != null) {
            tempFile.delete();
        }
        ControlsUtils.CONTROL_DATA controlData =
                ControlsUtils.setControlData("picture", fileNameString, "", sizeString,
                        DataFormatUtils.formatYearMonthDayTimeString(this,
                                System.currentTimeMillis()));
        resolveAddObject(controlData, null, mCurrentFocusStatus[0]);
    }

    /**
     * The thumbnail shares the video's base name with ".jpg", e.g. "x.mp4" gives "x.jpg", and is
     * stored in the control's name. It is added to the session list so a cancel also removes it.
     */
    private void addVideoFile(Intent data) {
        String filePathString =
                FileUtils.getTempStoragePath() + VIDEO_TEMP_NAME;
        Log.d(TAG, "filePathString=" + filePathString);
        String fileNameString =
                FileUtils.getFileHashname(filePathString, ".mp4");
        FileInputStream inputStream = FileUtils.getFileData(filePathString);
        File videoFile =
                FileUtils.copyFileData(inputStream, FileUtils.getResourceStoragePath(),
                        fileNameString);
        String thumbnailNameString =
                fileNameString.substring(0, fileNameString.lastIndexOf(".")) + ".jpg";
        FileUtils.getVideoThumbnail(this, FileUtils.getResourceStoragePath() + fileNameString,
                thumbnailNameString);
        String sizeString =
                ResourceUtils.resolveAddedFile(videoFile, fileNameString, mResourceFileNameList,
                        mAddResourceFileNameList);
        mAddResourceFileNameList.add(thumbnailNameString);
        if (tempFile != null) {
            tempFile.delete();
        }
        ControlsUtils.CONTROL_DATA controlData =
                ControlsUtils.setControlData("video", fileNameString, thumbnailNameString,
                        sizeString, DataFormatUtils.formatYearMonthDayTimeString(this,
                                System.currentTimeMillis()));
        resolveAddObject(controlData, null, mCurrentFocusStatus[0]);
    }

    /**
     * The path comes from the URI, falling back to its encoded path; an empty path or a failed
     * copy posts a file-forbidden toast.
     */
    private void addGalleryFile(Uri uri) {
        String filePathString = FileUtils.getFilePath(this, uri);
        if (filePathString == null) {
            filePathString = uri.getEncodedPath();
        }
        Log.d(TAG, "filePathString=" + filePathString);
        File galleryFile = null;
        String fileNameString = null;
        if (filePathString == null || "".equals(filePathString)) {
            galleryFile = null;
            fileNameString = null;
        } else {
            fileNameString =
                    FileUtils
                            .getFileHashname(filePathString,
                                    ".jpg");
            galleryFile =
                    FileUtils.createThumbnailFile(new File(filePathString),
                            FileUtils.getResourceStoragePath() + fileNameString);
        }
        if (filePathString == null || "".equals(filePathString) || galleryFile == null
                || fileNameString == null) {
            if (mHandler != null) {
                mSaveRunnable = new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(CreateNewNoteActivity.this,
                                getString(R.string.file_forbidden), Toast.LENGTH_SHORT).show();
                    }
                };
                mHandler.post(mSaveRunnable);
            } else {
                Log.e(TAG, "mHandler = null in addGalleryFile");
            }
        } else {
            String sizeString =
                    ResourceUtils.resolveAddedFile(galleryFile, fileNameString,
                            mResourceFileNameList, mAddResourceFileNameList);
            ControlsUtils.CONTROL_DATA controlData =
                    ControlsUtils.setControlData("picture", fileNameString, "", sizeString,
                            DataFormatUtils.formatYearMonthDayTimeString(this,
                                    System.currentTimeMillis()));
            resolveAddObject(controlData, null, mCurrentFocusStatus[0]);
        }
    }

    /**
     * Runs on the worker thread: the bitmap goes to a temp PNG, is stored under its hash name and
     * inserted with its editor meta after the focused block; the temp file and bitmap are released
     * afterwards.
     */
    private void addDoodleWriteFile(String type, Object meta, Bitmap bitmap) {
        if (mControlsUtils.getControlsSize() >= 20) {
            if (mHandler != null) {
                mSaveRunnable = new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(CreateNewNoteActivity.this,
                                getString(R.string.max_resources_number), Toast.LENGTH_SHORT)
                                .show();
                    }
                };
                mHandler.post(mSaveRunnable);
            } else {
                Log.e(TAG, "mHandler = null in addDoodleWriteFile");
            }
        } else {
            String fileNameString;
            File tempFile =
                    FileUtils.storeBitmap(bitmap, FileUtils.getResourceStoragePath()
                            + "temp.png");
            fileNameString =
                    FileUtils.getFileHashname(FileUtils.getResourceStoragePath()
                            + "temp.png", ".png");
            File doodleFile =
                    FileUtils.createThumbnailFile(tempFile,
                            FileUtils.getResourceStoragePath() + fileNameString);
            String sizeString =
                    ResourceUtils.resolveAddedFile(doodleFile, fileNameString, mResourceFileNameList,
                            mAddResourceFileNameList);
            ControlsUtils.CONTROL_DATA controlData =
                    ControlsUtils.setControlData(type, fileNameString, "", sizeString,
                            DataFormatUtils.formatYearMonthDayTimeString(this,
                                    System.currentTimeMillis()));
            resolveAddObject(controlData, meta, mCurrentFocusStatus[0]);
            if (tempFile != null) {
                tempFile.delete();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Stores the edited image under a new hash name and queues the old file for deletion at save.
     * Its entry is removed from the resource list, and the view's control is replaced, then
     * resolveEditObject swaps the view.
     */
    private void editPictureFile(String type, MyImageView myImageView, Bitmap bitmap) {
        String fileNameString;
        File tempFile =
                FileUtils.storeBitmap(bitmap, FileUtils.getResourceStoragePath()
                        + "temp.jpg");
        fileNameString =
                FileUtils.getFileHashname(FileUtils.getResourceStoragePath()
                        + "temp.jpg", ".jpg");
        File doodleFile =
                FileUtils.createThumbnailFile(tempFile, FileUtils.getResourceStoragePath()
                        + fileNameString);
        String sizeString =
                ResourceUtils.resolveAddedFile(doodleFile, fileNameString, mResourceFileNameList,
                        mAddResourceFileNameList);
        mDeleteResourceFileNameList.add(myImageView.getControlData().content);
        // Rebuilds the exact "<name|size>" entry so remove matches it by equality.
        mResourceFileNameList.remove("<" + myImageView.getControlData().content + "|"
                + myImageView.getControlData().size + ">");
        ControlsUtils.CONTROL_DATA controlData =
                ControlsUtils.setControlData(type, fileNameString, "", sizeString,
                        DataFormatUtils.formatYearMonthDayTimeString(this,
                                System.currentTimeMillis()));
        myImageView.setControlData(controlData);
        resolveEditObject(myImageView);
        if (tempFile != null) {
            tempFile.delete();
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * The extension keeps its dot, e.g. "report.pdf" gives ".pdf", and no dot gives "". Files
     * inside the app's data directory, over the size limit, or that would leave less than the
     * minimum free storage are refused with a toast.
     */
    private void addResourceFile(Intent data) {
        Bundle extras = data.getExtras();
        String fileName = (String) extras.get("fileName");
        String currentDir = (String) extras.get("currentDir");
        Log.d(TAG, "fileName=" + fileName + ", currentDir=" + currentDir);
        int index = fileName.lastIndexOf(".");
        String filemime = "";
        if (index != -1) {
            filemime = fileName.substring(index);
        }
        File file = new File(currentDir + "/" + fileName);
        String fileNameString;
        long fileSize = FileUtils.getFileSize(file);
        if (isInsideAppDataDir(file)) {
            fileNameString = null;
            Log.e(TAG, "add resource file failed , file not accessible : " + "fileName = "
                    + file.getName());
        } else if (fileSize > ResourceUtils.NOTE_MAX_RESOURCE_SIZE
                || NoteApp.getInstance().getAvailableInternalStorageSize() - fileSize < NoteApp.MIN_AVAILABLE_EXT_STORAGE_SIZE) {
            fileNameString = null;
            Log.e(TAG, "add resource file failed , file too large : " + "fileName = "
                    + file.getName() +
                    ", fileSize = " + fileSize);
        } else {
            fileNameString =
                    FileUtils
                            .getFileHashname(
                                    currentDir + "/" + fileName,
                                    filemime);
        }
        if (fileNameString == null) {
            if (mHandler != null) {
                mSaveRunnable = new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(CreateNewNoteActivity.this,
                                getString(R.string.resource_add_failed), Toast.LENGTH_SHORT).show();
                    }
                };
                mHandler.post(mSaveRunnable);
            } else {
                Log.e(TAG, "mHandler = null in addResourceFile");
            }
        } else {
            File resourceFile;
            boolean isPicture = ResourceUtils.isPicture(fileNameString);

            // Pictures are stored through createThumbnailFile as picture controls; if that fails,
            // the file is copied unchanged as an "other" attachment.
            if (isPicture) {
                resourceFile =
                        FileUtils.createThumbnailFile(
                                new File(
                                        currentDir + "/" + fileName),
                                FileUtils.getResourceStoragePath() + fileNameString);
                if (resourceFile == null) {
                    isPicture = false;
                } else {
                    String sizeString =
                            ResourceUtils.resolveAddedFile(resourceFile, fileNameString,
                                    mResourceFileNameList, mAddResourceFileNameList);
                    ControlsUtils.CONTROL_DATA controlData =
                            ControlsUtils.setControlData("picture", fileNameString, fileName, sizeString,
                                    DataFormatUtils.formatYearMonthDayTimeString(this,
                                            System.currentTimeMillis()));
                    resolveAddObject(controlData, null, mCurrentFocusStatus[0]);

                }
            }
            if (!isPicture) {
                FileInputStream inputStream =
                        FileUtils.getFileData(currentDir + "/" + fileName);
                resourceFile =
                        FileUtils.copyFileData(inputStream, FileUtils.getResourceStoragePath(),
                                fileNameString);
                String sizeString =
                        ResourceUtils.resolveAddedFile(resourceFile, fileNameString,
                                mResourceFileNameList,
                                mAddResourceFileNameList);
                ControlsUtils.CONTROL_DATA controlData =
                        ControlsUtils.setControlData("other", fileNameString, fileName,
                                sizeString, DataFormatUtils.formatYearMonthDayTimeString(this,
                                        System.currentTimeMillis()));
                resolveAddObject(controlData, null, mCurrentFocusStatus[0]);
            }
        }

    }

    /**
     * Compares canonical paths so "..", and links resolved by getCanonicalPath, can't hide the
     * real location; the separator suffix stops "/data/app2" from matching "/data/app". A path
     * that can't be resolved counts as inside and is refused.
     */
    private boolean isInsideAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * A focus of -1 appends after the last control: with 3 controls pos becomes 2, then 3. The
     * object goes at pos and a new empty text block at pos + 1; splitting the focused text is
     * posted after both adds so their views exist first.
     */
    private void resolveAddObject(ControlsUtils.CONTROL_DATA controlData, Object meta,
            int pos) {
        if (pos == -1) {
            pos = mControlsUtils.getControlsSize() - 1;
        }
        pos += 1;
        mControlsUtils.insertControl(controlData, pos);
        addObject(controlData, meta, pos);

        ControlsUtils.CONTROL_DATA textControlData =
                ControlsUtils.setControlData(
                        "text", "", "", "", "");
        mControlsUtils.insertControl(textControlData, pos + 1);
        addObject(textControlData, null, pos + 1);
        if (mHandler != null) {
            mSaveRunnable = new Runnable() {

                @Override
                public void run() {
                    resolveEditTextAfterInsertObject();
                }
            };
            mHandler.post(mSaveRunnable);
        } else {
            resolveEditTextAfterInsertObject();
        }
    }

    /**
     * Without focus, the new empty block at the end is focused. Otherwise focus moves 2 ahead to
     * the new block, and text after the cursor in the earlier block moves into it: "hello world"
     * with the cursor at 5 leaves "hello" and moves " world".
     */
    private void resolveEditTextAfterInsertObject() {
        if (mCurrentFocusStatus[0] == -1) {
            mCurrentFocusStatus[0] = mControlsUtils.getControlsSize() - 1;
        } else {
            mCurrentFocusStatus[0] += 2;
            EditText preEditText = (EditText) mResourceLayout
                    .getChildAt(mCurrentFocusStatus[0] - 2);
            EditText nextEditText = (EditText) mResourceLayout
                    .getChildAt(mCurrentFocusStatus[0]);
            CharSequence nextText = "";
            CharSequence preText;
            if (preEditText != null) {
                preText = ((EditText) preEditText).getText().subSequence(0,
                        ((EditText) preEditText).getSelectionStart());
                nextText = ((EditText) preEditText).getText().subSequence(
                        ((EditText) preEditText).getSelectionStart(),
                        ((EditText) preEditText).getText().length());
                ((EditText) preEditText).setText(preText);
            }
            if (nextEditText != null) {
                ((EditText) nextEditText).setText(nextText);
            }
        }
        ResourceUtils.setViewFocusState(this, mCurrentFocusStatus[0], false, true);
    }

    /**
     * Slot being edited, set when the doodle editor opens and read when the edited image comes
     * back.
     */
    private int editDoodleIndex;
    /**
     * The control is replaced at once; the old view's removal is posted, and addImage posts its
     * insert after it on the same handler, so the new image takes the emptied slot.
     */
    private void resolveEditObject(final MyImageView myImageView) {
        mControlsUtils.setControl(myImageView.getControlData(), editDoodleIndex);
        if (mHandler != null) {
            mSaveRunnable = new Runnable() {
                @Override
                public void run() {
                    mResourceLayout.removeViewAt(editDoodleIndex);
                }
            };
            mHandler.post(mSaveRunnable);
        } else {
            Log.e(TAG, "mHandler = null in resolveEditObject");
        }

        addImage(myImageView.getControlData(), myImageView.getContentMeta(),
                editDoodleIndex);
    }

    /**
     * Shows an expiry toast for a reminder already due, or a long toast with the time left for a
     * future one; no reminder shows nothing.
     */
    private void toastRemindTimeFromNow() {
        if (mReminderTime.toMillis(true) != 0) {
            long remindInterval = mReminderTime.toMillis(true) - System.currentTimeMillis();
            if (remindInterval <= 0) {
                if (!mIsReminderExpireToast) {
                    Toast.makeText(this, getString(R.string.new_note_remind_expire),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getRemindTimeToastString(remindInterval),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Splits the interval into whole days, hours and minutes and shows minutes plus one, rounding
     * up. 59 minutes rolls into the next hour with minutes hidden, and 24 hours rolls into a day:
     * 1 h 59 min 30 s shows "2 hours", while 25 h 10 min shows one day, one hour and 11 minutes.
     * Plural suffixes follow the shown values.
     */
    private String getRemindTimeToastString(long remindInterval) {
        long DAY_CONVERSION_UNIT = 24 * 3600 * (long) 1000;
        long HOUR_CONVERSION_UNIT = 3600 * (long) 1000;
        long MINUTE_CONVERSION_UNIT = (long) 1000 * 60;
        long day = 0, hour = 0, minute = 0;
        day = remindInterval / DAY_CONVERSION_UNIT;
        hour = (remindInterval % DAY_CONVERSION_UNIT) / HOUR_CONVERSION_UNIT;
        minute =
                ((remindInterval % DAY_CONVERSION_UNIT) % HOUR_CONVERSION_UNIT)
                        / MINUTE_CONVERSION_UNIT;
        if (minute == 59) {
            minute = -1;
            hour++;
        }
        if (hour == 24) {
            hour = 0;
            day++;
        }
        String reminderToast =
                getResources().getString(R.string.new_note_remind_from_now_head);
        boolean needAnd = false;
        if (day > 0) {
            reminderToast +=
                    getResources().getString(R.string.new_note_remind_day, day);
            if (day > 1) {
                reminderToast += getResources().getString(R.string.suffix);
            }
            reminderToast += getResources().getString(R.string.space);
            needAnd = true;
        }
        if (hour > 0) {
            reminderToast +=
                    getResources().getString(R.string.new_note_remind_hour, hour);
            if (hour > 1) {
                reminderToast += getResources().getString(R.string.suffix);
            }
            reminderToast += getResources().getString(R.string.space);
            needAnd = true;
        }
        if (minute >= 0) {
            if (needAnd) {
                reminderToast += getResources().getString(R.string.new_note_remind_and);
            }
            reminderToast +=
                    getResources().getString(R.string.new_note_remind_minute, 1 + minute);
            if (minute > 0) {
                reminderToast += getResources().getString(R.string.suffix);
            }
            reminderToast += getResources().getString(R.string.space);
        }
        reminderToast += getResources().getString(R.string.new_note_remind_from_now_end);
        return reminderToast;
    }

    /**
     * Dismisses any showing dialog first so only one exists; a failed show, as when the window is
     * gone, is ignored.
     */
    private void setProgressDialog(Context context, int resId) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(context.getText(resId));
        mProgressDialog.setCanceledOnTouchOutside(false);
        try {
            mProgressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Construction runs on the main thread: it shows the saving dialog and clears focus from the
     * first text block. The save and the deletion of queued files run in the background, then the
     * main thread dismisses the dialog, shows the reminder toast, tells this package's widgets to
     * refresh and closes.
     */
    class SaveTask extends AsyncTask<String, Integer, String> {

        public SaveTask(Context context) {
            setProgressDialog(context, R.string.saving);
            if (mResourceLayout.getChildAt(0) instanceof EditText) {
                EditText et = (EditText) mResourceLayout.getChildAt(0);
                if (et != null && et.isFocused()) {
                    et.clearFocus();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            saveNote();
            NoteUtils.deleteFiles(noteId, mResourceData, mDeleteResourceFileNameList);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {

            }
            toastRemindTimeFromNow();
            Intent updateWidgetIntent = new Intent(
                    "talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(NoteApp.getInstance().getPackageName());
            sendBroadcast(updateWidgetIntent);
            finish();
        }

    }

    /**
     * Construction on the main thread shows a progress dialog, whose text depends on whether a
     * wallpaper is being set. doInBackground routes drawing edits, drawing adds and activity
     * results; each of these posts its view changes through mHandler.
     */
    class AddFileTask extends AsyncTask<String, Integer, String> {

        int mRequestCode;
        Intent mData;
        MyImageView mMyImageView;
        Object mMeta;
        Bitmap mBitmap;


        public AddFileTask(Context context, int requestCode, Intent data,
                MyImageView myImageView, Object meta, Bitmap bitmap) {
            mRequestCode = requestCode;
            mData = data;
            mMyImageView = myImageView;
            mMeta = meta;
            mBitmap = bitmap;
            if (mRequestCode == START_WALLPAPER_SET_RESULT) {
                setProgressDialog(context, R.string.new_note_setting);
            } else {
                setProgressDialog(context, R.string.new_note_adding);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (mRequestCode == EDIT_HANDWRITE_RESULT) {
                editPictureFile(
                        "handwrite", mMyImageView, mBitmap);
            } else if (mRequestCode == EDIT_DOODLE_RESULT) {
                editPictureFile("doodle",
                        mMyImageView, mBitmap);
            } else if (mRequestCode == ADD_HANDWRITE_RESULT) {
                addDoodleWriteFile(
                        "handwrite", mMeta, mBitmap);
            } else if (mRequestCode == ADD_DOODLE_RESULT) {
                addDoodleWriteFile("doodle", mMeta,
                        mBitmap);
            } else {
                saveFile(mRequestCode, mData);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {

            }
        }

    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * Over-long input gives feedback: a 150 ms vibration in silent or vibrate mode, or the
     * key-delete sound in normal mode.
     */
    private void playAudio() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            Log.d(TAG, "RINGER_MODE_SILENT or RINGER_MODE_VIBRATE");
            Vibrator vibrator = (Vibrator) getApplication()
                    .getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATOR_TIME);
        }
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            Log.d(TAG, "RINGER_MODE_NORMAL");
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE, (float) 11);
        }

    }

    /**
     * Recognized text goes into the focused block at the cursor, or is appended when the cursor is
     * missing or at the end. Without a focused text block, a new text control is appended to the
     * list and the focus moves to the last block.
     */
    private void startRecordToText() {
        mRecordToTextDialog = new RecordToTextDialog(this);
        mRecordToTextDialog.setOnRecognitionCompleteListener(new RecordToTextDialog.OnRecognitionCompleteListener() {

            @Override
            public void onRecognitionComplete(String result) {
                mRecordToTextDialog = null;
                Log.d("alexlee", "onComplete" + result);
                View curView = mResourceLayout.getChildAt(mCurrentFocusStatus[0]);
                EditText et;
                if (curView instanceof EditText) {
                    et = (EditText) curView;
                    Editable edit = et.getEditableText();
                    int index = et.getSelectionStart();
                    if (index >= 0 && index < edit.length()) {
                        edit.insert(index, result);
                    } else {
                        edit.append(result);
                    }
                } else {
                    ControlsUtils.CONTROL_DATA controlData =
                            ControlsUtils.setControlData(
                                    "text", result, "", "",
                                    "");
                    mControlsUtils.insertControl(controlData, mControlsUtils.getControlsSize());
                    addEditText(CreateNewNoteActivity.this, controlData,
                            mControlsUtils.getControlsSize() - 1); // beside its control, before a location
                    enableLastEditText();
                }
            }
        });
    }

}
