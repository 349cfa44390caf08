/*
 * Builds the app's modal dialogs as static helpers, where each dialog's button or item listener
 * does the real work: deleting a note's files and stored row, passing a rename back to the editor,
 * or starting a background task. For export and share, the tapped list index picks a file suffix
 * from a parallel array. That suffix goes into an AsyncTask, which calls the matching
 * ResourceUtils writer off the UI thread. The single-note tasks share a base class that shows a
 * spinner before the work and a toast after it, while the multi-note task keeps its own count and
 * horizontal progress bar. Every builder except the about dialog wraps building and showing in a
 * try block, so a failure there is caught instead of crashing the caller.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData.NOTES_DATA;
import zte.com.cn.cloudnotepad.data.ResourceData;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.ControlsUtils.CONTROL_DATA;
import zte.com.cn.cloudnotepad.utils.NoteUtils;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;
import zte.com.cn.cloudnotepad.utils.StringUtils;

public class CreateAlertDialog {
    private static final int START_WALLPAPER_PICK_RESULT = 0x06;
    /**
     * Longest name, in characters, accepted by the rename box; a LengthFilter enforces it while
     * typing.
     */
    private static final int NOTE_RENAME_EDITTEXT_MAX_LENGTH = 20;
    
     /**
      * Asks whether to discard a note that turned out empty. OK removes the note's files through
      * NoteUtils.deleteFiles, also deletes the stored note when it is not new, then finishes the
      * editor. Cancel leaves the user editing.
      */
     public static void CreateEmptyAlertDlg(final CreateNewNoteActivity createNewNoteActivity,
             final NOTES_DATA mNotesData, final ResourceData mResourceData, final LinkedList<String> mAddResourceFileNameList, final boolean isNew){
        try {
            new AlertDialog.Builder(createNewNoteActivity)
            .setTitle(createNewNoteActivity.getResources().getString(R.string.note_empty))
            .setPositiveButton(android.R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NoteUtils.deleteFiles(createNewNoteActivity.getNoteId(), mResourceData, mAddResourceFileNameList);
                    if (!isNew) {
                        // deleteNote needs the note's controls, so a fresh ControlsUtils is filled
                        // from the saved content first; a new note was never stored, so only its
                        // files are removed.
                        ControlsUtils controlsUtils = new ControlsUtils();
                        controlsUtils.setControls(mNotesData.content);
                        NoteUtils.deleteNote(createNewNoteActivity, mNotesData.id, controlsUtils);
                    }
                    // Runs after the deletes on every OK, closing the editor whether or not the
                    // note was new.
                    createNewNoteActivity.finish();
                }
            }).setNegativeButton(android.R.string.cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
     
     /**
      * Prompts for a new name for one control of the note. On OK the typed text, the control and
      * its list position go to setRenameTitle, so mContext must be a CreateNewNoteActivity or the
      * cast in the listener fails.
      */
     public static void CreateRenameObjectAlertDlg(final Context mContext, final CONTROL_DATA controlData, final int position){
         final EditText renameEditText = new EditText(mContext);
         final String title = controlData.name;
         renameEditText.setText(title);
         renameEditText.setFilters(new InputFilter[] { new LengthFilter(NOTE_RENAME_EDITTEXT_MAX_LENGTH)});
         // Preselects only the base name when there is an extension, so typing keeps it: for
         // "photo.jpg" the dot is at 5, so 0..5 selects "photo" and ".jpg" stays. Without a dot
         // the whole text is selected on focus.
         if (controlData.name.lastIndexOf(".") != -1) {
             renameEditText.setSelection(0, controlData.name.lastIndexOf("."));
         } else {
             renameEditText.setSelectAllOnFocus(true);
            }
         AlertDialog mRenameDialog = null;
         try {
             mRenameDialog = new AlertDialog.Builder(mContext)
             .setTitle(mContext.getResources().getString(R.string.rename))
             .setView(renameEditText)
             .setPositiveButton(android.R.string.ok, new OnClickListener() {
                 @Override
                 public void onClick(final DialogInterface dialog, final int which) {
                     
                     ((CreateNewNoteActivity) mContext).setRenameTitle(controlData,
                            renameEditText.getText().toString(), position);
                 }
             }).setNegativeButton(android.R.string.cancel, new OnClickListener() {
                 @Override
                 public void onClick(final DialogInterface dialog, final int which) {
                 }
             }).show();
         } catch (Exception e) {
             e.printStackTrace();
         }
         // The dialog is null only when building or showing threw; otherwise the soft keyboard is
         // forced open so the user can type at once.
         if(mRenameDialog != null)
             mRenameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            
     }
     
     /**
      * Confirms deleting one note. OK deletes it with the given ControlsUtils, refreshes the
      * calling screen, then recomputes reminders.
      */
     public static void CreateDeleteAlertDlg(final Activity activity, final int noteId,
            final ControlsUtils mControlsUtils) {
         try {
             new AlertDialog.Builder(activity)
             .setTitle(activity.getResources().getString(R.string.delete))
             .setMessage(activity.getResources().getString(R.string.one_note_delete))
             .setPositiveButton(android.R.string.ok, new OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     NoteUtils.deleteNote(activity, noteId, mControlsUtils);
                     // The caller is recognised by its class name relative to the app package;
                     // only SearchActivity and HomeActivity get a refresh, and any other activity
                     // gets none.
                     if ("ui.SearchActivity".equals(activity.getLocalClassName())) {
                         ((SearchActivity) activity).updateSearchActivity();
                     } else if ("ui.HomeActivity".equals(activity.getLocalClassName())) {
                         ((HomeActivity) activity).mNotelistFragment.updateNoteListFragment();
                         ((HomeActivity) activity).mNotebookListView.updateNotebookListView();
                     }
                     
                     // Runs after the delete in every case, so the next reminder is chosen without
                     // the removed note.
                     NoteUtils.setNextReminder(activity);
                 }
             }).setNegativeButton(android.R.string.cancel, new OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                 }
             }).show();
         } catch (Exception e) {
             e.printStackTrace();
         }
        
     }
    
    /**
     * Lists the note's details from NoteUtils.getNoteInfo; the null item listener makes rows
     * inert, and OK only closes the dialog.
     */
    public static void CreateInfoAlertDlg(final Context mContext, final NOTES_DATA mData) {
        try {
            new AlertDialog.Builder(mContext)
            .setTitle(mContext.getResources().getString(R.string.note_info))
            .setItems(NoteUtils.getNoteInfo(mContext, mData), null)           
            .setPositiveButton(android.R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lets the user pick an export format for one note. THREAD_POOL_EXECUTOR lets the task run
     * alongside other AsyncTasks instead of queuing behind them on the serial executor.
     */
    public static void CreateExportDlg(final Activity activity, final NOTES_DATA noteData) {
        CharSequence[] items = { activity.getResources().getString(R.string.image_file),
                activity.getResources().getString(R.string.pdf_file),
                activity.getResources().getString(R.string.rtf_file) };
        
        // Parallel to items: tapping the second row (which = 1) exports ".pdf". A new format needs
        // an entry in both arrays and a branch in the tasks' doInBackground.
        final String[] suffixs = new String[] {".jpg", ".pdf", ".rtf"};
        
        try {
          new AlertDialog.Builder(activity)
          .setTitle(activity.getResources().getString(R.string.export))
          .setItems(items, new DialogInterface.OnClickListener() {
              
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  new ExportTask(activity, R.string.exporting, activity.getText(
                          R.string.export_fail_message).toString(), noteData, suffixs[which])
                          .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
              }
          }).show();
      } catch (Exception e) {
      }
  }
    
    /**
     * Same flow as single export, but it runs a ShareTask, which shows a toast only on failure.
     */
    public static void CreateShareDlg(final Activity activity, final NOTES_DATA noteData) {
        CharSequence[] items = { activity.getResources().getString(R.string.share_image_file),
                activity.getResources().getString(R.string.share_pdf_file),
                activity.getResources().getString(R.string.share_rtf_file) };
        
        final String[] suffixs = new String[] {".jpg", ".pdf", ".rtf"};
        
        try {
            new AlertDialog.Builder(activity)
            .setTitle(activity.getResources().getString(R.string.share))
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ShareTask(activity, R.string.creating_share_file, noteData, suffixs[which])
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    (Void[]) null);
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Exports several notes in the chosen format into folderPath, mapping the tapped row to a
     * suffix as single export does. The task's parameter type is Integer, hence the Integer[] cast
     * on the null argument.
     */
    public static void CreateMultiExportDlg(final Activity activity,
            final ArrayList<NOTES_DATA> notesDataList, final String folderPath ) {
        CharSequence[] items = { activity.getResources().getString(R.string.image_file),
                activity.getResources().getString(R.string.pdf_file),
                activity.getResources().getString(R.string.rtf_file) };
        
        final String[] suffixs = new String[] {".jpg", ".pdf", ".rtf"};
        
        try {
            new AlertDialog.Builder(activity)
            .setTitle(activity.getResources().getString(R.string.export))
            .setItems(items, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new MultiExportTask(activity, R.string.exporting, notesDataList,
                            suffixs[which], folderPath )
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Integer[]) null);
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void showAboutDialog(Context context) {
        // Shown if the package lookup throws NameNotFoundException.
        String versionName = "1.0.0";
        PackageManager mPm = NoteApp.getInstance().getPackageManager();
        try {
            PackageInfo pinfo;
            pinfo = mPm.getPackageInfo(NoteApp.getInstance().getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionName = pinfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // Unlike the other builders, this show() is not inside a try block, so a failure here
        // reaches the caller.
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.about))
                .setMessage(
                        context.getResources().getString(R.string.version_code)
                                + versionName)
                .setNegativeButton(R.string.close,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }
    
    /**
     * Base for single-note jobs. onPreExecute shows a spinner with the msgId text, the subclass's
     * doInBackground sets isSuccess and may set mSuccessToastMsg, and onPostExecute dismisses the
     * spinner and toasts. isSuccess starts false, so a suffix no branch handles reports failure.
     */
    public static abstract class AbstractExportTask extends AsyncTask<Void, Void, Void> {
        protected int mMsgId;
        protected Activity mActivity;
        protected ProgressDialog mProgressDialog;
        protected String mSuccessToastMsg = "";
        protected String mFailToastMsg = "";
        protected boolean isSuccess = false;

        public AbstractExportTask(Activity activity, int msgId, String failTips) {
            mActivity = activity;
            mMsgId = msgId;
            // A null failTips falls back to the generic export failure text; ShareTask always
            // passes null.
            if (failTips != null) {
                mFailToastMsg = failTips;
            } else {
                mFailToastMsg = mActivity.getString(R.string.export_fail_message);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getText(mMsgId));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips dismissing and toasting once the activity is finishing, so no UI work is done
            // against a window that is going away.
            if (mActivity != null && !mActivity.isFinishing()) {
                mProgressDialog.dismiss();

                if (isSuccess) {
                    Toast.makeText(mActivity, mSuccessToastMsg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, mFailToastMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * Writes one note to a file whose type comes from mSuffix.
     */
    public static class ExportTask extends AbstractExportTask {
        private NOTES_DATA mNotes_Data = null;
        private String mSuffix = "";

        public ExportTask(Activity activity, int msgId, String failTips, NOTES_DATA notes_data,
                String suffix) {
            super(activity, msgId, failTips);
            mNotes_Data = notes_data;
            mSuffix = suffix;
        }

        protected Void doInBackground(Void... params) {
            
            try {
                // The success message names a file built from the current file date and suffix,
                // plus the export folder. The file is actually written to the path from
                // StringUtils.getFileName.
                String name = StringUtils.getFileDate() + mSuffix;
                String filePath = StringUtils.getFileName(0, mSuffix);

                mSuccessToastMsg = mActivity.getString(
                        R.string.export_one_success_message, name, StringUtils
                                .getDescriptionPath(NoteApp.getInstance().getExportPath()));

                // Exactly one writer runs, chosen by suffix; any other suffix leaves isSuccess
                // false.
                if (mSuffix.equals(".jpg")) {
                    isSuccess = ResourceUtils.createExportImage(mActivity, mNotes_Data, filePath);
                } else if (mSuffix.equals(".pdf")) {
                    isSuccess = ResourceUtils.createExportPDF(mActivity, mNotes_Data, filePath);
                } else if (mSuffix.equals(".rtf")) {
                    isSuccess = ResourceUtils.createExportRTF(mActivity, mNotes_Data, filePath);
                }
            } catch (Throwable tr) {
                isSuccess = false;
                tr.printStackTrace();
            }

            return null;
        }
    }
    
    /**
     * Exports notes in list order and publishes the running success count so the horizontal bar
     * advances. It stops at the first failure, and the toast text depends on how many notes were
     * written.
     */
    public static class MultiExportTask extends AsyncTask<Integer, Integer, Void> {
        int mMsgId;
        /**
         * Starts true, but each loop pass overwrites it with that note's result.
         */
        boolean isSuccess = true;
        int mSuccessNumber = 0;
        String mToastMsg;
        
        private Activity mActivity;
        private ArrayList<NOTES_DATA> mDataList = null;
        private String mSuffix = "";
        private String mFolderPath;
        private ProgressDialog mProgressDialog;
        
        public MultiExportTask( Activity activity, int msgId, ArrayList<NOTES_DATA> arrayList, String suffix,
                String folderPath) {
            mActivity = activity;
            mFolderPath = folderPath;
            mDataList = arrayList;
            mSuffix = suffix;
            mMsgId = msgId;
        }

        /**
         * Runs on the UI thread and leaves HomeActivity's action mode, so mActivity must be a
         * HomeActivity.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mActivity != null && !mActivity.isFinishing()) {
                ( (HomeActivity) mActivity).exitActionMode();

                mProgressDialog.dismiss();
                Toast.makeText(mActivity, mToastMsg, Toast.LENGTH_SHORT).show();
                
            }
        }
        
        protected void onPreExecute() {
            super.onPreExecute();
            
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(mMsgId);
            // Max is the number of notes, so the bar fills only if every note exports.
            mProgressDialog.setMax(mDataList.size());
            mProgressDialog.show();
        }
        
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is mSuccessNumber published from doInBackground.
            int vlaue = values[0];
            mProgressDialog.setProgress(vlaue);
        }
        
        @Override
        protected Void doInBackground(Integer... params) {
            // One timestamp is shared by the whole run and the loop index is appended, so three
            // PDFs become fileDate_0.pdf, fileDate_1.pdf and fileDate_2.pdf. mFolderPath is joined
            // directly, so it must end with a separator.
            String fileDate = StringUtils.getFileDate();
            for (int i = 0; i < mDataList.size(); i++) {
                String filePath = mFolderPath + fileDate + "_" + i + mSuffix;
                try {
                    if (mSuffix.equals(".jpg")) {
                        isSuccess = ResourceUtils.createExportImage(mActivity,
                                mDataList.get(i), filePath);
                    } else if (mSuffix.equals(".pdf")) {
                        isSuccess = ResourceUtils.createExportPDF(mActivity, mDataList.get(i),
                                filePath);
                    } else if (mSuffix.equals(".rtf")) {
                        isSuccess = ResourceUtils.createExportRTF(mActivity,
                                mDataList.get(i), filePath);
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    isSuccess = false;
                }
                // The first failure ends the loop and later notes are not tried. With five notes
                // where the third fails, mSuccessNumber ends at 2 and the toast reports 2.
                if (!isSuccess) {
                    break;
                } else {
                    mSuccessNumber++;
                    this.publishProgress(mSuccessNumber);
                }
            }

            // Zero successes, including an empty list where the loop never runs, gives the failure
            // text; one gives the singular message; more give the count and folder.
            if (mSuccessNumber == 0) {
                mToastMsg = mActivity.getString(R.string.export_fail_message);
            } else if (mSuccessNumber == 1) {
                mToastMsg = mActivity.getString(R.string.export_multi_one_success_message,
                        StringUtils.getDescriptionPath(mFolderPath));
            } else {
                mToastMsg = mActivity.getString(R.string.export_multi_success_message, mSuccessNumber,
                        StringUtils.getDescriptionPath(mFolderPath));
            }
            
            return null;
        }
    }
    
    /**
     * Builds a file for sharing in the chosen format; unlike ExportTask it passes no path, leaving
     * placement to the createShare methods.
     */
    public static class ShareTask extends AbstractExportTask {
        private NOTES_DATA mNotes_Data = null;
        private String mSuffix = "";

        public ShareTask(Activity activity, int msgId, NOTES_DATA notes_data, String suffix) {
            super(activity, msgId, null);
            mNotes_Data = notes_data;
            mSuffix = suffix;
        }

        protected Void doInBackground(Void... params) {
            try {
                if (mSuffix.equals(".jpg")) {
                    isSuccess = ResourceUtils.createShareImage(mActivity, mNotes_Data);
                } else if (mSuffix.equals(".pdf")) {
                    isSuccess = ResourceUtils.createSharePDF(mActivity, mNotes_Data);
                } else if (mSuffix.equals(".rtf")) {
                    isSuccess = ResourceUtils.createShareRTF(mActivity, mNotes_Data);
                }

            } catch (Throwable e) {
                e.printStackTrace();
                isSuccess = false;
            }
            return null;
        }

        /**
         * Overrides the base version without calling super, so no success toast is shown; only a
         * failure shows its own share-specific text.
         */
        protected void onPostExecute(Void result) {
            if (mActivity != null && !mActivity.isFinishing()) {
                mProgressDialog.dismiss();
                if (!isSuccess) {
                    Toast.makeText(mActivity, mActivity.getText(R.string.creating_share_file_fail),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
