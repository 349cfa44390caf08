/*
 * Shows a save-as dialog built from preferences for a file whose name and folder arrive as intent
 * extras. The incoming name is first made unique within that folder, then shown in an editable
 * name preference next to a read-only folder preference. Done checks the edited name again and, if
 * it is non-empty and unused, broadcasts the name and folder and closes; Cancel just closes. The
 * folder lives in a static field, so every instance shares the value set by the most recently
 * created dialog.
 */
package zte.com.cn.cloudnotepad.filer;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.talletia.mifavor.widget.PreferenceActivityZTE;

import java.io.File;

import zte.com.cn.cloudnotepad.R;

public class FilerSaveAsAlert extends PreferenceActivityZTE implements
		View.OnClickListener {

	private Button mButtonCancel;
	private Button mButtonDone;
	public String saveAsFilename;
	private EditTextPreference mFilename;
	private Preference mFilepath;
	/**
	 * Static, so a later instance's onCreate overwrites it for any earlier one still open.
	 */
	public static String saveAsFilepath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.file_save_as_alertpreference);
		setContentView(R.layout.file_save_as_alert);
		 setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));
		Intent intent = getIntent();
		saveAsFilename = intent.getStringExtra("filename");
		saveAsFilepath = intent.getStringExtra("filepath");
		// For example, if "a.txt" already exists in the folder, the summary starts as "a-1.txt".
		saveAsFilename = dealFileName(saveAsFilename, saveAsFilepath);
		mFilename = (EditTextPreference) findPreference("filename");
		mFilename.setSummary(saveAsFilename);
		mFilepath = findPreference("filepath");
		mFilename.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				saveAsFilename = newValue.toString();
				mFilename.setSummary(saveAsFilename);
				// Returning false stops the preference from storing the value; the edited name
				// lives only in saveAsFilename and the summary.
				return false;
			}

		});

		mButtonDone = (Button) (findViewById(R.id.downloadalert_done));
		mButtonDone.setOnClickListener(this);
		mButtonCancel = (Button) (findViewById(R.id.downloadalert_cancel));
		mButtonCancel.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFilepath.setSummary(saveAsFilepath);
	}

	public void onClick(View v) {
		int res = v.getId();
		switch (res) {
		case R.id.downloadalert_done:
			doneDownloadSettings();
			break;
		case R.id.downloadalert_cancel:
			finish();
			break;
		}
	}

	/**
	 * 保存文件名
	 */
	private void doneDownloadSettings() {
		// A null or empty name only shows a toast and keeps the dialog open.
		if (saveAsFilename != null && !saveAsFilename.equals("")) {
			File fSave = new File(saveAsFilepath, saveAsFilename);
			// The user may have typed a name that already exists, so existence is checked again
			// here.
			if (fSave.exists()) {
				String msg = getString(R.string.file_exists, fSave.getName());
				Toast toast = Toast
						.makeText(FilerSaveAsAlert.this, msg,
								Toast.LENGTH_LONG);
				toast.show();
			} else {
				Intent backdownload = new Intent(
						"talletia.com.cn.filer.download.donesettings");
				backdownload.putExtra("filename", saveAsFilename);
				backdownload.putExtra("filepath", saveAsFilepath);
				sendBroadcast(backdownload);
				finish();
			}
		} else {
			Toast toast = Toast
					.makeText(FilerSaveAsAlert.this, R.string.filename_empty_toast,
							Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if (preference == mFilename) {
			// Preselects the base name so typing keeps the extension: for "note.txt" the index is
			// 4 and "note" is selected. With no dot, or a leading dot at index 0, the whole text
			// is selected.
			int index = saveAsFilename.lastIndexOf(".");
			int len = saveAsFilename.length();
			mFilename.getEditText().setText(saveAsFilename);

			if (index > 0 && index <= len) {
				mFilename.getEditText().setSelection(0, (index));
			} else {
				mFilename.getEditText().selectAll();
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Returns the name unchanged if no such file exists. Otherwise it splits the name at its last
	 * dot and tries base-N plus extension, with N counting up from 1, until a free name is found.
	 * For example, with "report.txt" and "report-1.txt" present, the result is "report-2.txt"; a
	 * name with no dot is used whole as the base, with no extension.
	 */
	public String dealFileName(String fileName, String filepath) {
		String dstName = fileName;
		String filepathOrg = filepath;
		File temp = new File(filepathOrg, dstName);
		String subname = "";
		String subexten = "";
		int index = 0;
		int i = 1;
		if (temp.exists()) {
			index = dstName.lastIndexOf(".");
			int len = dstName.length();
			if (index == -1){
				subname = dstName;
			}else{
				subname = dstName.substring(0, index);
				subexten = dstName.substring(index, len);
			}
			while (temp.exists()) {
				dstName = subname + "-" + i + subexten;
				i++;
				temp = new File(filepathOrg, dstName);
			}
		}
		return dstName;
	}
}
