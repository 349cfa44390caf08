/*
 * Shows an input dialog that either creates a notebook (position 0) or renames the notebook at the
 * given index of the shared NotebookData.mNotebookList. The constructor first checks free internal
 * storage and builds the layout, and it opens the dialog only when space is sufficient. On OK,
 * reflection holds the dialog open while the title is checked against empty and duplicate names,
 * and the dialog closes only if saving succeeds. New notebooks are written on a background thread
 * behind a progress dialog, renames are written synchronously, and both then refresh the owning
 * HomeActivity's views.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Random;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotebookData;

public class NewNotebookDialog {
    private Context mContext;
    private View mLayout;
    private EditText mEditText;
    private EditTextLimit mNameLimit;
    private NotebookData mNoteBookData;
    /**
     * 0 means create a new notebook; any other value is the index of the notebook being renamed.
     */
    private int mPosition = 0;
    private String mDlgTitle;
    /**
     * Title before renaming; it is set only when mPosition is not 0.
     */
    private String mOriTitle;

    private static final int NAME_CHAR_COUNT = 12;
    private static final int MAX_NOTEBOOK_NUMBER = 100;

    public NewNotebookDialog(Context con, NotebookData notebook, int position) {
        mContext = con;
        mNoteBookData = notebook;
        // Fields are set before initDialog because it reads mPosition and mNoteBookData.
        mPosition = position;

        initDialog();
        if (!NoteApp.isLowSpace) {
            createNewNotebookDialog();
        }
    }

    private void initDialog() {
        // The static flag is reset on every construction, so a past low-space result does not
        // block a later dialog.
        NoteApp.isLowSpace = false;
        // At or below the warning threshold, no layout is inflated and the constructor skips
        // creating the dialog.
        if (NoteApp.getInstance().getAvailableInternalMemorySize() <= NoteApp.STORAGE_WARNING_LONG) {
            NoteApp.isLowSpace = true;
            Toast.makeText(mContext, R.string.flash_full, Toast.LENGTH_SHORT).show();
        } else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = inflater.inflate(R.layout.alert_input, null);
            mEditText = (EditText) mLayout.findViewById(R.id.alert_input_edittext);

            if (mPosition == 0) {
                // A new notebook is pre-filled with the first free numbered default name.
                mEditText.setText(getNewNotebookName());
                mDlgTitle = mContext.getString(R.string.new_notebook);
            } else {
                mOriTitle = NotebookData.mNotebookList.get(mPosition).title;
                mEditText.setText(mOriTitle);
                mDlgTitle = mContext.getString(R.string.rename);
            }
            mEditText.setSelectAllOnFocus(true);

            // The limiter gets the 12-character count and is attached as a text-change listener on
            // the name field.
            mNameLimit = new EditTextLimit(NAME_CHAR_COUNT, mEditText);
            mEditText.addTextChangedListener(mNameLimit);
        }
    }

    private void createNewNotebookDialog() {
        AlertDialog mDialog = new AlertDialog.Builder(mContext)
            .setTitle(mDlgTitle)
            .setView(mLayout)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The flag is cleared before saving so that, when the save fails, the
                    // dismissal that follows the button click finds the dialog not showing and
                    // leaves it open.
                    setDialogNotDismiss(dialog);
                    if (saveNotebookData()) {
                        setDialogDismiss(dialog);
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Restores the flag so Cancel closes the dialog even after an earlier failed
                    // OK cleared it.
                    setDialogDismiss(dialog);
                }
            })
            .show();
        mDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    protected void setDialogNotDismiss(DialogInterface dialog) {
        try {
            // Reads the private mShowing field declared on AlertDialog's superclass; if it cannot
            // be found, the exception is only printed and the dialog behaves normally.
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            // set mShowing false, Dialog do not dismiss
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setDialogDismiss(DialogInterface dialog) {
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            //set mShowing true, allow Dialog dismiss
            field.set(dialog, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean saveNotebookData() {
        boolean flag = false;
        // Only an exactly empty title is rejected; whitespace-only names pass this check.
        String title = mEditText.getText().toString();
        if (title.equals("")) {
            String promptMsg = mContext.getString(R.string.new_notebook_hint);
            Toast.makeText(mContext, promptMsg, Toast.LENGTH_LONG).show();

        } else {
            if (mPosition == 0) {
                // If a notebook title is duplicate,notify user to change it
                if (mNoteBookData.getNameDuplicate(title)) {
                    String duplicateMsg = mContext
                            .getString(R.string.notebook_duplicate);
                    Toast.makeText(mContext, duplicateMsg, Toast.LENGTH_LONG).show();
                    return flag;
                }
                // Returns as soon as the background task starts, so the dialog closes while the
                // progress spinner is still showing.
                saveNewNotebookData();
            } else if (!saveRenameNotebookData()) {
                return flag;
            }
            flag = true;
        }
        return flag;
    }

    private void saveNewNotebookData() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mContext.getText(R.string.refresh));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                NotebookData.NOTEBOOK_DATA new_db = getNewData();
                // Refresh NoteBookData's title list
                NotebookData.mNotebookList.add(new_db.sequence, new_db);
                // Insert new notebook data into nb-db
                mNoteBookData.insertNoteBookData(new_db);
                // Update notebook db
                mNoteBookData.updateNotebookData();
                // Makes the new notebook the current one before the views refresh in
                // onPostExecute.
                HomeActivity.mNotebook = new_db.title;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    progressDialog.dismiss();
                    updateNotebook();
                    // The toast reads the name from the edit field again, after the dialog has
                    // closed.
                    String createMsg = mContext.getResources().getString(
                            R.string.notebook_created,
                            mEditText.getText().toString());
                    Toast.makeText(mContext, createMsg, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private boolean saveRenameNotebookData() {
        boolean flag = false;
        String newTitle = mEditText.getText().toString();
        // An unchanged title counts as success and writes nothing, so the cover is not changed
        // either.
        if (mOriTitle.equals(newTitle)) {
            return true;
        }
        if (!mOriTitle.equals(newTitle) && mNoteBookData.getNameDuplicate(newTitle)) {
            String duplicateMsg = mContext.getString(R.string.notebook_duplicate);
            Toast.makeText(mContext, duplicateMsg, Toast.LENGTH_LONG).show();
        } else {
            NotebookData.NOTEBOOK_DATA db = getUpdateData();
            // Refresh NoteBookData's title list
            NotebookData.mNotebookList.set(mPosition, db);
            // If rename the current note book, then update HomeActivity's mNoteBook
            if (mOriTitle.equals(HomeActivity.mNotebook)) {
                HomeActivity.mNotebook = db.title;
            }
            // Update nb-db
            ContentValues values = new ContentValues();
            values.put("title", db.title);
            values.put("cover", db.cover);
            // Only title and cover are written, keyed by the notebook's id.
            mNoteBookData.updateNotebookData(values, db.id);
            updateNotebook();
            flag = true;
        }
        return flag;
    }

    /**
     * The context must be a HomeActivity; any other context makes these casts throw.
     */
    private void updateNotebook() {
        ((HomeActivity) mContext).changeNotebook();
        ((HomeActivity) mContext).mNotelistFragment.updateNoteListFragment();
        ((HomeActivity) mContext).mNotebookListView.updateNotebookListView();
    }

    private NotebookData.NOTEBOOK_DATA getUpdateData() {
        // Returns the live list entry, so the new cover and title take effect in memory before the
        // database is written.
        NotebookData.NOTEBOOK_DATA db = NotebookData.mNotebookList.get(mPosition);
        db.cover = getRandomPosition();
        db.title = mEditText.getText().toString();
        return db;
    }

    private NotebookData.NOTEBOOK_DATA getNewData() {
        NotebookData.NOTEBOOK_DATA db = new NotebookData.NOTEBOOK_DATA();
        db.cover = getRandomPosition();
        db.title = mEditText.getText().toString();
        // New notebooks always get sequence 2, which is also their insertion index in
        // mNotebookList.
        db.sequence = 2;
        return db;
    }

    private int getRandomPosition() {
        Random random = new Random();
        // The remainder keeps the sign of nextInt, so it is -7 to 7 and abs maps it to 0 to 7; for
        // example -13 % 8 = -5, which gives cover 5.
        int position = random.nextInt() % 8;
        return Math.abs(position);
    }

    private String getNewNotebookName() {
        String title = null;
        // Tries numbered names 1 to 99 and returns the first one not already used.
        for (int i = 1; i < MAX_NOTEBOOK_NUMBER; i++) {
            title = mContext.getString(R.string.new_notebook_name, Integer.toString(i));
            if (!mNoteBookData.getNameDuplicate(title)) {
                return title;
            }
        }
        // When all 99 are taken, the name numbered 100 is returned without a duplicate check.
        title = mContext.getString(R.string.new_notebook_name, Integer.toString(MAX_NOTEBOOK_NUMBER));
        return title;
    }
}
