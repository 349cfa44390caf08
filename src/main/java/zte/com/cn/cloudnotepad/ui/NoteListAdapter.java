/*
 * Backs the home screen's staggered note grid and adds multi-select delete, export and
 * move-to-notebook on top of the base list adapter. Selection is read from the owning fragment's
 * mSelected list of positions, which are mapped back to notes through the shared NotesData list.
 * Delete and export first ask for a password when any chosen note is locked, and deletion finishes
 * with a confirm dialog and a background task. After changes the fragment, the notebook list and
 * any app widget are refreshed.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.NotesData.NOTES_DATA;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.NoteUtils;

/**
 * Every selection decision here reads the fragment's mSelected and the host HomeActivity's mode
 * flags, so the adapter assumes its context is a HomeActivity.
 */
public class NoteListAdapter extends BaseNotesListAdapter {
	private NoteListFragment mNoteListFragment;
	public NoteListAdapter(NoteListFragment noteListFragment,
			NotesData notesData) {
		super(noteListFragment.getActivity(), notesData);
		mNoteListFragment = noteListFragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base view may be null, and then nothing is changed; otherwise its tag is expected to
		// hold the base class's ViewHolder.
		View view = super.getView(position, convertView, parent);
		if(view == null){
			return null;
		}else{
			ViewHolder viewHolder =  (ViewHolder) view.getTag();
			ImageView select = viewHolder.selected;
			// Visibility and selected state are set on every bind because recycled views keep
			// whatever state their last position left.
			if(((HomeActivity) this.mContext).mIsSelectedMode) {
				select.setVisibility(View.VISIBLE);
			}else{
				select.setVisibility(View.GONE);
			}
			if((mNoteListFragment.mSelected).contains(position)) {
				select.setSelected(true);
			}else{
				select.setSelected(false);
			}
		}
		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Runs after each refresh so the empty hint tracks the current list size.
		mNoteListFragment.updateEmptyView();
	}
	
	@Override
	protected boolean doOnItemLongClick(View view,int positon) {
		// In select mode a long press does nothing here, so taps only toggle selection.
		if(((HomeActivity)(mNoteListFragment.getActivity())).mIsSelectedMode){
			return false;
		}
		return super.doOnItemLongClick(view,positon);
	}
	
	public void multiDelete() {
		if(mNoteListFragment.mSelected.size() == 0){
			Toast.makeText(mContext, mContext.getString(R.string.no_item_selected), Toast.LENGTH_SHORT).show();
			return;
		}
		boolean hasPassword = false;
		ArrayList<NOTES_DATA> notes = new ArrayList<NOTES_DATA>();
		// Indices run up to mTotalNumber and are kept only if present in mSelected, so the list
		// keeps display order; for example, selected [4, 1] gives notes 1 then 4.
		for(int i=0; i<mNotesData.mTotalNumber; i++){
			if(mNoteListFragment.mSelected.contains(i)) {
				NOTES_DATA note = mNotesData.mNoteDateList.get(i);
				notes.add(note);
				// A single note with password 1 is enough to require the password for the whole
				// batch.
				if(!hasPassword && note.password == 1) {
					hasPassword = true;
				}
			}
		}
		CreateMultiDeleteAlertDlg(notes,hasPassword);
	}
	
	public void CreateMultiDeleteAlertDlg(final ArrayList<NOTES_DATA> selected,boolean hasPassword) {
		// Reached with an empty list only when no selected index falls inside mTotalNumber.
		if(0 == selected.size()) {
			Toast.makeText(mContext, mContext.getString(R.string.no_note),Toast.LENGTH_SHORT).show();
		}else if(hasPassword) {
			PasswordDialog dialog = new PasswordDialog(mContext);
			// Deletion waits for the password dialog's completion callback.
			dialog.setOnCompleteListener(new PasswordDialog.OnCompleteListener() {

				@Override
				public boolean onComplete() {
					doMultiDelete(selected);
					return true;
				}
			});
		}else{
			doMultiDelete(selected);
		}
	}
	
	private void doMultiDelete(final  ArrayList<NOTES_DATA> selected) {
		try{
			Resources res = mContext.getResources();
			String delete_hint = res.getString(R.string.multi_note_delete, selected.size());
			// One note uses its own singular message; for three notes the plural string is
			// formatted with 3.
			if(selected.size() ==1 ) {
				delete_hint = res.getString(R.string.one_note_delete);
			}
			new AlertDialog.Builder(mContext)
			.setTitle(mContext.getResources().getString(R.string.delete))
			.setMessage(delete_hint)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int button) {
				 // Runs on the thread pool executor, so it does not queue behind other tasks on
				 // the default serial executor.
				 new MultiDeleteTask(selected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int button) {
				}
			})
			.show();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	public void multiExport() {
		if(mNoteListFragment.mSelected.size()==0) {
			Toast.makeText(mContext, mContext.getString(R.string.no_note),Toast.LENGTH_SHORT).show();
			return;
		}
		// A result of 0 means too little space and -1 means storage is occupied; any other value
		// lets the export go on.
		int ret = NoteApp.getInstance().hasEnoughExtStorage();
		if(0 == ret){
			Toast.makeText(mContext, mContext.getString(R.string.sdcard_not_enough),Toast.LENGTH_SHORT).show();
			return;
		}
		if(-1 == ret){
			Toast.makeText(mContext, mContext.getString(R.string.storage_occupy_prompt),Toast.LENGTH_SHORT).show();
			return;
		}
		final String folderPath = NoteApp.getInstance().getExportPath();
		boolean hasPassword = false;
		final ArrayList<NOTES_DATA> selected = new ArrayList<NOTES_DATA>();
		for(int i=0;i<mNotesData.mTotalNumber;i++) {
			if(((mNoteListFragment.mSelected).contains(i))) {
				NOTES_DATA note = mNotesData.mNoteDateList.get(i);
				selected.add(note);
				if(!hasPassword && note.password == 1) {
					hasPassword = true;
				}
			}
		}
		if(hasPassword) {
			PasswordDialog dialog = new PasswordDialog(mContext);
			dialog.setOnCompleteListener(new PasswordDialog.OnCompleteListener() {
				@Override
				public boolean onComplete() {
					//export
					CreateAlertDialog.CreateMultiExportDlg((Activity)mContext, selected, folderPath);
					return true;
				}
			});
		}else {
			//export
			CreateAlertDialog.CreateMultiExportDlg((Activity)mContext, selected, folderPath);
		}
	}
	@Override
	protected void onMoveItemSelected(String notebook, NOTES_DATA note) {
		// Moving a note into the notebook it already belongs to does nothing.
		if(!notebook.equals(note.notebook)) {
			ContentValues values = new ContentValues();
			values.put("notebook", notebook);
			mNotesData.updateNoteData(note.id, values);
			// The list is reloaded for the notebook currently shown, so a moved note drops out of
			// a filtered view.
			mNotesData.getSortListByOrder(HomeActivity.mNotebook, null);
			notifyDataSetChanged();
			// Tells widgets in this package to redraw, since a note's notebook has changed.
			mContext.sendBroadcast(new Intent("talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(mContext.getPackageName()));
			((HomeActivity)mContext).mNotebookListView.updateNotebookListView();
		}
	}
	
	/**
	 * Deletes the chosen notes off the UI thread behind a spinner, then resets reminders and
	 * leaves select mode.
	 */
	public class MultiDeleteTask extends AsyncTask<Void, Void, Void>{
		ProgressDialog mProgressDialog;
		
		/**
		 * Holds only the notes to delete, and hides the adapter's NotesData of the same name
		 * inside this class.
		 */
		ArrayList<NOTES_DATA> mNotesData;
		
		public MultiDeleteTask(ArrayList<NOTES_DATA> notesData){
			mNotesData = notesData;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(mContext.getText(R.string.delete));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			for(int i=0;i<mNotesData.size();i++) {
				NOTES_DATA note = mNotesData.get(i);
				ControlsUtils controlsUtils = new ControlsUtils();
				// Each note's content is parsed into its controls so that deleteNote gets them
				// along with the id.
				controlsUtils.setControls(note.content);
				NoteUtils.deleteNote(mContext, note.id,controlsUtils);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// The next reminder is recomputed because deleted notes may have held the pending one.
			NoteUtils.setNextReminder(mContext);
			((HomeActivity)mContext).exitActionMode();
			((HomeActivity)mContext).mNotelistFragment.updateNoteListFragment();
			((HomeActivity)mContext).mNotebookListView.updateNotebookListView();
		}
	}
}
