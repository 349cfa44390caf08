/*
 * Runs a feedback survey with three rows scored 1 to 5 and two yes/no rows; each row is a GridView
 * with its own selectAdapter that remembers one chosen position. Pressing send first checks that
 * every row has a choice. If the network check passes, it reports each choice and the free-text
 * field to the statistics SDK, sets a flag in the default shared preferences, and closes the
 * screen. Otherwise it shows a failure dialog and leaves the screen open with the answers intact.
 * initView must run after setContentView, because it looks up every view by id in that layout.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.talletia.statistics.sdk.ZTEStatistics;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;

public class ImprovementActivity extends Activity implements View.OnClickListener {

	private selectAdapter mFunctionAdapter;
	private GridView mFunctionGridView;
	private selectAdapter mAttractiveAdapter;
	private GridView mAttractiveGridView;
	private selectAdapter mUseAdapter;
	private GridView mUseGridView;
	private selectAdapter mEditAdapter;
	private GridView mEditGridView;
	private selectAdapter mWidgetAdapter;
	private GridView mWidgetGridView;
	private Button mSendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.improvement);

		// Tapping the up arrow arrives in onOptionsItemSelected as android.R.id.home and just
		// finishes the activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean isReturn = false;
		switch (id) {
		case android.R.id.home:
			finish();
			isReturn = true;
			break;
		default:
			isReturn = super.onOptionsItemSelected(item);
			break;
		}
		return isReturn;
	}

	private void initView() {
		// The three score adapters share this array and only read from it.
		String[] scoreItems = new String[] { "1", "2", "3", "4", "5" };
		mFunctionGridView = (GridView) findViewById(R.id.function_gridview);
		mFunctionAdapter = new selectAdapter(scoreItems);
		mFunctionGridView.setAdapter(mFunctionAdapter);

		mAttractiveGridView = (GridView) findViewById(R.id.attractive_gridview);
		mAttractiveAdapter = new selectAdapter(scoreItems);
		mAttractiveGridView.setAdapter(mAttractiveAdapter);

		mUseGridView = (GridView) findViewById(R.id.use_gridview);
		mUseAdapter = new selectAdapter(scoreItems);
		mUseGridView.setAdapter(mUseAdapter);

		// Yes sits at index 0, so getSelect gives 1 for yes and 2 for no on these two rows.
		String[] booleanItems = new String[] {
				getResources().getString(R.string.improvement_yes),
				getResources().getString(R.string.improvement_no) };

		mEditGridView = (GridView) findViewById(R.id.edit_gridview);
		mEditAdapter = new selectAdapter(booleanItems);
		mEditGridView.setAdapter(mEditAdapter);

		mWidgetGridView = (GridView) findViewById(R.id.widget_gridview);
		mWidgetAdapter = new selectAdapter(booleanItems);
		mWidgetGridView.setAdapter(mWidgetAdapter);

		mSendButton = (Button) findViewById(R.id.button_send);
		mSendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_send:
			boolean sendable = false;
			// getSelect returns 0 only when no button in that row was tapped, because mLastSelect
			// is -1 and -1 + 1 = 0. So any 0 means the row is unanswered and blocks sending.
			sendable = (mFunctionAdapter.getSelect() == 0
					|| mAttractiveAdapter.getSelect() == 0
					|| mUseAdapter.getSelect() == 0
					|| mEditAdapter.getSelect() == 0 || mWidgetAdapter
						.getSelect() == 0) ? false : true;
			if (!sendable) {
				Toast.makeText(this,
						getResources().getString(R.string.improvement_invalid),
						Toast.LENGTH_LONG).show();
				return;
			}
			// On success the order is collection info, then one event per row, then the sent flag.
			// The flag is written only on this branch.
			if (NoteApp.getInstance().checkNetworkState()) {
				ZTEStatistics.sendCollectionInfo();
				sendInfo();
				improvementPolicyData();
				Toast.makeText(
						this,
						getResources().getString(R.string.feedback_success),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				showFailureDialog();
			}
			break;
		default:
			break;
		}
	}

	private void improvementPolicyData() {
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the flag is stored before finish runs.
		spf.edit().putBoolean("improvementSend", true).commit();
	}

	private void sendInfo() {
		// Each value is the 1-based choice. For example, tapping "4" sets position 3, and
		// getSelect sends "4".
		ZTEStatistics.onEvent(this, NoteApp.getInstance().getImei(), "Function",String.valueOf(mFunctionAdapter.getSelect()));
		ZTEStatistics.onEvent(this, NoteApp.getInstance().getImei(), "Attractive", String.valueOf(mAttractiveAdapter.getSelect()));
		ZTEStatistics.onEvent(this, NoteApp.getInstance().getImei(), "Use", String.valueOf(mUseAdapter.getSelect()));
		ZTEStatistics.onEvent(this, NoteApp.getInstance().getImei(), "Edit", String.valueOf(mEditAdapter.getSelect()));
		ZTEStatistics.onEvent(this, NoteApp.getInstance().getImei(), "Widget",String.valueOf(mWidgetAdapter.getSelect()));
		EditText feedbackAdd = (EditText) findViewById(R.id.edittext_function_add);
		// The free-text field is sent as typed, including when it is empty.
		ZTEStatistics.onEvent(this, NoteApp.getInstance().getImei(), "Add",feedbackAdd.getText().toString());
	}

	private void showFailureDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_fail))
				.setMessage(
						getResources().getString(R.string.improvement_fail))
				.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * The buttons are not in a RadioGroup, so the adapter unchecks the previous button itself to
	 * keep a single choice per row.
	 */
	private class selectAdapter extends BaseAdapter {

		private String[] mItems;
		/**
		 * -1 means nothing chosen. Positions 0 to getCount()-1 record the tapped item.
		 */
		private int mLastSelect = -1;
		LayoutInflater mInflater = LayoutInflater.from(ImprovementActivity.this);

		public selectAdapter(String[] items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			// Labels are read straight from mItems, so getItem is never needed to get them.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates the item once per new view and caches the RadioButton in a ViewHolder tag.
			// Recycled views reuse it without calling findViewById again.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.improvement_score_item, null);
				holder = new ViewHolder();
				holder.item = (RadioButton) convertView
						.findViewById(R.id.function_score_radioButton);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.item.setText(mItems[position]);
			// A new listener is set on each bind so that it captures this call's position, even
			// when the view is recycled.
			holder.item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RadioButton button = (RadioButton) v;
					button.setChecked(true);
					// The position is used as the child index in parent. This holds while every
					// item of the row is laid out as a child. Tapping the already-chosen button
					// skips the uncheck.
					if (mLastSelect != -1 && mLastSelect != position) {
						RadioButton lastButton = (RadioButton) parent
								.getChildAt(mLastSelect).findViewById(
										R.id.function_score_radioButton);
						lastButton.setChecked(false);
					}
					mLastSelect = position;
				}
			});
			return convertView;
		}

		private int getSelect() {
			// Shifts -1 to 0 for "nothing chosen" and positions 0..n-1 to 1..n.
			return mLastSelect + 1;
		}

		private class ViewHolder {
			RadioButton item;
		}
	}
}
