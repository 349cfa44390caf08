/*
 * Hosts the note grid and owns multi-select state for it. Selected items are kept as grid
 * positions in mSelected, which the adapter reads when binding views and running delete or export.
 * Item clicks either toggle selection or open the note, depending on the host HomeActivity's
 * select-mode flag, and the bottom bar's action button picks delete or export from that activity's
 * mActionModeState. The list is reloaded for the current notebook on each resume.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.ui.widget.StaggeredGridView;

public class NoteListFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * Static, and replaced by a fresh instance each time the view is created.
	 */
	public static NotesData mNotesData;
	public NoteListAdapter mNoteListAdapter;
	/**
	 * Positions, not note ids, so the entries only stay valid until the list is reloaded.
	 */
	public ArrayList<Integer> mSelected = new ArrayList<Integer>();

	private StaggeredGridView mStaggeredGridView;
	public LinearLayout mEmptyHint;
	
	private LinearLayout mMultiSelectBar;
	private TextView mMultiSelectCancel;
	private TextView mMultiSelectDone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notelist, null);
		mStaggeredGridView = (StaggeredGridView) view
				.findViewById(R.id.notes_staggeredgridview);
		
		mMultiSelectBar = (LinearLayout) view.findViewById(R.id.multi_select_bar);
		mMultiSelectCancel = (TextView) mMultiSelectBar.findViewById(R.id.multi_select_cancel);
		mMultiSelectCancel.setOnClickListener(this);
		mMultiSelectDone = (TextView) mMultiSelectBar.findViewById(R.id.multi_select_delete_export);
		mMultiSelectDone.setOnClickListener(this);
		
		mEmptyHint = (LinearLayout) view.findViewById(R.id.empty_hint);
		mNotesData = new NotesData(getActivity());
		mNoteListAdapter = new NoteListAdapter(this, mNotesData);
		mStaggeredGridView.setAdapter(mNoteListAdapter);
		mStaggeredGridView.setFastScrollEnabled(true);
		mStaggeredGridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {

			@Override
			public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
				Log.d("NoteListFragment","StaggeredGridView onItemClick" + position);
				if(((HomeActivity)getActivity()).mIsSelectedMode){
					// The position is toggled in mSelected and the indicator flipped directly on
					// the tapped view, with no full rebind.
					doSelect(position);
					View selected = (View) view.findViewById(R.id.note_selected);
					boolean select = selected.isSelected();
					selected.setSelected(!select);
				}else {
					mNoteListAdapter.doOnItemClick(position);
				}
			}

		});

		mStaggeredGridView.setOnItemLongClickListener(new StaggeredGridView.OnItemLongClickListener(){
		
			@Override
			public boolean onItemLongClick(StaggeredGridView parent, View view,int position, long id) {
				if(((HomeActivity)getActivity()).mIsSelectedMode){
					// Returning false in select mode leaves long presses unhandled.
					return false;
				}else {
					mNoteListAdapter.doOnItemLongClick(view,position);
					return true;
				}
			}
	
		});
		return view;
	}
	
	protected void doSelect(int position){
		if(mSelected.contains(position)){
			// The cast makes remove match by value; remove(3) with an int would remove index 3, so
			// [3, 5] becomes [5] only with the cast.
			mSelected.remove((Integer)position); 
		} else{
			mSelected.add((Integer) position);
		}
		((HomeActivity)getActivity()).updateActionMode(mSelected.size());
	}

	@Override
	public void onResume() {
		super.onResume();
		updateNoteListFragment();
	}

	public void updateNoteListFragment() {
		// Reloads the current notebook's sorted notes before refreshing, and the adapter's refresh
		// also updates the empty hint.
		mNotesData.getSortListByOrder(HomeActivity.mNotebook,null);
		mNoteListAdapter.notifyDataSetChanged();
	}
	
	public void updateEmptyView() {
		if(mNotesData.mNoteDateList.size() == 0) {
			mEmptyHint.setVisibility(View.VISIBLE);
			mStaggeredGridView.setVisibility(View.GONE);
		}else {
			mEmptyHint.setVisibility(View.GONE);
			mStaggeredGridView.setVisibility(View.VISIBLE);
		}
	}
	
	public void showMultiSelectBar() {
		showSelectView(View.VISIBLE);
		// State 0 labels the button for delete and any other value for export, the same test
		// onClick uses.
		if(((HomeActivity) this.getActivity()).mActionModeState == 0) {
			mMultiSelectDone.setText(R.string.actionbar_delete);
		}else {
			mMultiSelectDone.setText((R.string.actionbar_export));
		}
		mMultiSelectBar.setVisibility(View.VISIBLE);
	}
	public void markAll() {
		// Acts as a toggle: when every note is already selected it clears them all, otherwise it
		// selects positions 0 to mTotalNumber - 1.
		if(mSelected.size() == mNotesData.mTotalNumber) {
			mSelected.clear();
			updateSelectView(false);
		}else {
			mSelected.clear();
			for(int i=0; i<mNotesData.mTotalNumber; i++){
				mSelected.add(i);
				updateSelectView(true);
			}
		}
	}
	
	public void exitSelectMode() {
		mMultiSelectBar.setVisibility(View.GONE);
		mSelected.clear();
		showSelectView(View.GONE);
	}
	
	private void showSelectView(int show){
		// Walks every adapter position but only touches indices that have a child view, clearing
		// each indicator as it shows or hides it.
		int size = mStaggeredGridView.getCount();
		for(int i =0;i<size;i++){
			View item = mStaggeredGridView.getChildAt(i);
			if(item != null){
				item.findViewById(R.id.note_selected).setSelected(false);
				item.findViewById(R.id.note_selected).setVisibility(show);
			}
		}
	}
	
	private void updateSelectView(boolean select) {
		// Only existing child views are changed; views bound later get their state from the
		// adapter's getView.
		int size = mStaggeredGridView.getCount();
		for(int i =0;i<size;i++){
			View item = mStaggeredGridView.getChildAt(i);
			if(item != null){
				item.findViewById(R.id.note_selected).setSelected(select);
			}
		}
		((HomeActivity) this.getActivity()).updateActionMode(mSelected.size());
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.multi_select_cancel:
				((HomeActivity) getActivity()).exitActionMode();
				break;
			case R.id.multi_select_delete_export:
				if(((HomeActivity) getActivity()).mActionModeState == 0) {
					mNoteListAdapter.multiDelete();
				}else {
					mNoteListAdapter.multiExport();
				}
				break;
		}
	}
}
