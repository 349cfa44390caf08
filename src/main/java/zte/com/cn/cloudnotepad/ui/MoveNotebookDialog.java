/*
 * Shows a single-choice dialog of notebook names taken from NoteUtils, with the given notebook
 * preselected. Picking a name passes it to the registered listener and dismisses the dialog, while
 * cancel only closes it. The constructor loads the items first, because both the index lookup and
 * the dialog read them. The dialog is shown as soon as it is constructed.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.utils.NoteUtils;

public class MoveNotebookDialog {
    
    private Context mContext;
    private int mNotebookIndex = 0;
    private CharSequence[] NotebookItems;
    private AlertDialog mDialog;
    private OnMoveCompleteListener mListener;

    public interface OnMoveCompleteListener {
        public void onMoveComplete(String tname);
    }
    
    public MoveNotebookDialog(Context context, String notebook) {
        this.mContext = context;
        NotebookItems = NoteUtils.getNotebookItems(mContext);
        getNotebookIndex(notebook);
        initDialog();
    }

    public void setOnMoveCompleteListener(OnMoveCompleteListener listener) {
        mListener = listener;
    }

    private void initDialog() {
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.note_move))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setSingleChoiceItems(NotebookItems, mNotebookIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onMoveComplete(NotebookItems[which].toString());
                        mDialog.dismiss();
                    }
                }).show();
    }
    
    /**
     * A null name or a name with no match leaves index 0, which preselects the first item. With
     * duplicate names the last match wins: items {"A","B","B"} and "B" give index 2.
     */
    private void getNotebookIndex(String notebook) {
        if (notebook == null) {
            mNotebookIndex = 0;
        } else {
            for (int i = 0; i < NotebookItems.length; i++) {
                if (notebook.equals(NotebookItems[i])) {
                    mNotebookIndex = i;
                }
            }
        }
    }
}
