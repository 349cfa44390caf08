/*
 * Adapts the notes list for the search screen: each row shows a matched note, and tapping it opens
 * the note, behind a password dialog when the note is locked. Moving a note to another notebook
 * writes the new notebook name through the search screen's NotesData, re-runs the search with the
 * home screen's notebook, sort order and the current search string, and then refreshes. The
 * adapter casts its Context to SearchActivity throughout, so it only works when created by that
 * activity.
 */
package zte.com.cn.cloudnotepad.ui;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotebookData;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.NotesData.NOTES_DATA;

public class SearchAdapter extends BaseNotesListAdapter {

    /**
     * Same NotesData that is passed to the base adapter; the click handler reads its mNoteDateList
     * to decide whether a note is password-locked.
     */
    private NotesData mNotesData;

    private static final String TAG = "SearchAdapter";

    private Context mContext;

    public SearchAdapter(Context context, NotesData notesData) {
        super(context, notesData);
        mContext = context;
        mNotesData = notesData;
    }

    /**
     * Every refresh of the rows also asks the search activity to update its own views, including
     * after a move.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        ((SearchActivity) mContext).updateView();
    }

    @Override
    protected void onMoveItemSelected(String notebook, NOTES_DATA data) {
        // Nothing happens when the target equals the note's current notebook, so a no-op move
        // causes no write and no requery.
        if (!data.notebook.equals(notebook)) {
            ContentValues values = new ContentValues();
            values.put("notebook", notebook);
            NotesData notesData = ((SearchActivity) mContext).getNotesData();
            notesData.updateNoteData(data.id, values);
            // The requery must run before notifyDataSetChanged so the rows are rebuilt from the
            // updated search result rather than the old list.
            notesData.getSearchNoteDateGroupList(HomeActivity.mNotebook,
                    HomeActivity.mSortOrder,
                    ((SearchActivity) mContext).mSearchString);
            notifyDataSetChanged();
        }
    }

    public void onMoveItemSelected(int which, NOTES_DATA noteData) {
        // which is offset by two into NotebookData.mNotebookList: which 0 picks list entry 2, and
        // which 1 picks entry 3.
        if (!noteData.notebook.equals(NotebookData.mNotebookList.get(
                which + 2).title)) {
            ContentValues values = new ContentValues();
            values.put("notebook", NotebookData.mNotebookList.get(
                    which + 2).title);
            NotesData notesData = ((SearchActivity) mContext).getNotesData();
            notesData.updateNoteData(noteData.id, values);
            notesData.getSearchNoteDateGroupList(HomeActivity.mNotebook, HomeActivity.mSortOrder,
                    ((SearchActivity) mContext).mSearchString);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.notes_list_item, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.note_content_thumbnail);
            holder.text = (TextView) convertView
                    .findViewById(R.id.note_content_text);
            holder.selected = (ImageView) convertView
                    .findViewById(R.id.note_selected);
            holder.contentLayout = convertView
                    .findViewById(R.id.note_content_layout);
            holder.title = (TextView) convertView
                    .findViewById(R.id.note_content_title);
            holder.otherContent = (LinearLayout) convertView
                    .findViewById(R.id.note_other_content);
            holder.otherContentLayout = (LinearLayout) convertView
                    .findViewById(R.id.note_other_content_layout);
            convertView.setTag(holder);
        }
        // Search rows never show the selection mark, so a recycled view is reset on every bind.
        holder.selected.setVisibility(View.GONE);
        NOTES_DATA nd = (NOTES_DATA) getItem(position);
        initView(nd, holder);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A password value of 1 marks a locked note; only the dialog's completion callback
                // opens the detail, with the locked flag set to true.
                if (mNotesData.mNoteDateList.get(position).password == 1) {
                    final PasswordDialog mPwdDlg = new PasswordDialog(
                            mContext);
                    mPwdDlg.setOnCompleteListener(new PasswordDialog.OnCompleteListener() {

                        @Override
                        public boolean onComplete() {
                            viewNoteDetail(position, true);
                            return true;
                        }

                    });
                } else {
                    viewNoteDetail(position, false);
                }
            }
        });
        Log.v(TAG, "getView");
        return convertView;
    }
}
