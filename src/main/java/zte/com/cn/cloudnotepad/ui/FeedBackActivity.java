/*
 * Collects a free-text suggestion and an email address and hands them to the statistics SDK as
 * feedback. A text watcher on the suggestion field drives updateActivity, which shows the
 * character count and enables the send button only while the suggestion is non-empty. The click
 * handler then checks the email format and network connectivity, in that order, before sending and
 * closing. Each resume also closes the screen when internal storage is at or below the app's
 * warning threshold, recording that in the shared NoteApp.isLowSpace flag.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.statistics.sdk.ZTEStatistics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;

public class FeedBackActivity extends Activity implements View.OnClickListener {

	private EditText emailEditText;
	private EditText suggestionEditText;
	private TextView mSpareNumber;

	private Button mSendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		suggestionEditText = (EditText) findViewById(R.id.feedback_suggestion);
		FeedBackTextWatcher suggestionTextWatcher = new FeedBackTextWatcher();
		suggestionEditText.addTextChangedListener(suggestionTextWatcher);

		emailEditText = (EditText) findViewById(R.id.feedback_email);
		mSpareNumber = (TextView) findViewById(R.id.spare_number);

		mSendButton = (Button) findViewById(R.id.button_send);
		mSendButton.setOnClickListener(this);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Starts the count at 0 so the send button stays disabled until the user types a
		// suggestion.
		updateActivity(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isReturn = false;
		switch (item.getItemId()) {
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

	private void showFailureDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_fail))
				.setMessage(getResources().getString(R.string.feedback_fail))
				.setNegativeButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_send:
			// The email is checked only here, not while typing; an empty field fails the pattern,
			// so it stops the send with the invalid-email toast.
			boolean pass = isSuitableForEmail(emailEditText.getText().toString());
			if (!pass) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.feedback_invalid_email_tip),
						Toast.LENGTH_SHORT).show();
				return;
			}
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// a device without a mobile or wifi radio has no info for that type
			boolean network = (gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected());
			if (!network) {
				showFailureDialog();
				return;
			}
			// Reached only with a well-formed email and a connected mobile or wifi network; the
			// screen finishes right after the send, so the toast is the only confirmation.
			ZTEStatistics.sendCollectionInfo();
			ZTEStatistics.sendFeedBackDirect(suggestionEditText.getText().toString(), "", emailEditText.getText().toString());
			Toast.makeText(this,	getResources().getString(R.string.feedback_success),Toast.LENGTH_SHORT).show();
			finish();
			break;
		default:
			break;
		}
	}

	private boolean isSuitableForEmail(String email) {
		Pattern pattern = Pattern
				.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	public void updateActivity(int number) {
		mSpareNumber.setText(getString(R.string.feedback_spare_number, Integer.toString(number)));
		if (number > 0) {
			mSendButton.setEnabled(true);
		} else {
			mSendButton.setEnabled(false);
		}
	}

	public class FeedBackTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Counts the whole text after each edit, so deleting back to empty disables send
			// again.
			String feedbackString = s.toString();
			int number = feedbackString.length();
			updateActivity(number);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared first so the shared flag reflects only this check; it is set again when
		// available internal memory is at or below NoteApp.STORAGE_WARNING_LONG, and the activity
		// then closes.
		NoteApp.isLowSpace = false;
		if(NoteApp.getInstance().getAvailableInternalMemorySize() <= NoteApp.STORAGE_WARNING_LONG) {
			NoteApp.isLowSpace = true;
			Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
}
