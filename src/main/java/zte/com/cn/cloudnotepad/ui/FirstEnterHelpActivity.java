/*
 * Shows a four-page introduction pager and, from its last page, starts the home screen.
 * initViewPager inflates one layout per page and fills it with an image, three text lines and a
 * dot indicator for that page's position. The views on the last page are kept in fields and
 * handled in onClick: a checkbox enables the start button, a text link opens the service terms,
 * and the start button launches HomeActivity through StartTask. updateIndicator shows the service
 * layout only on the last page. onResume closes the screen when free internal storage is at or
 * below NoteApp's warning threshold.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.mifavor.widget.ActivityZTE;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;

public class FirstEnterHelpActivity extends ActivityZTE implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Number of pages built in initViewPager; mHelpImageIds needs this many entries and
     * mHelpTextIds needs three per page.
     */
    private static final int PAGER_NUMBER = 4;
    private LinearLayout mServiceLayout;
    private ViewPager mViewPager;
    private FirstEnterHelpAdapter mHelpAdapter;
    /**
     * Page root views in pager order; the adapter receives this list, so a view's list index is
     * its pager position.
     */
    private ArrayList<View> mListViews = new ArrayList<View>();
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Button mStartButton;
    private CheckBox mSelect;
    private TextView mServiceText;

    private static Integer[] mHelpImageIds = { R.drawable.help_pager1, R.drawable.help_pager2, R.drawable.help_pager3, R.drawable.help_pager4 };

    private static Integer[] mHelpItemIds = { R.drawable.help_pager_item1, R.drawable.help_pager_item2, R.drawable.help_pager_item3, R.drawable.help_pager_item3 };

    /**
     * Three string ids per page, read for page i at indices i*3, i*3+1 and i*3+2; page 2, for
     * example, uses indices 6, 7 and 8 (text_31, text_32 and the empty string).
     */
    private static Integer[] mHelpTextIds = { R.string.help_pager_text_11, R.string.help_pager_text_12, R.string.help_pager_text_empty, R.string.help_pager_text_21,
            R.string.help_pager_text_22, R.string.help_pager_text_23, R.string.help_pager_text_31, R.string.help_pager_text_32, R.string.help_pager_text_empty,
            R.string.help_pager_text_41, R.string.help_pager_text_42, R.string.help_pager_text_empty

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_pager);
        setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        // Stores isAccept as true in the default preferences every time this screen is created.
        editor.putBoolean("isAccept", true).commit();

        mViewPager = (ViewPager) findViewById(R.id.help_pager);

        // mViewPager must be assigned first, because initViewPager attaches the adapter and
        // listener to it.
        initViewPager();
    }

    private void initViewPager() {
        for (int i = 0; i < PAGER_NUMBER; i++) {
            // Each pass inflates a fresh copy of the item layout, so the four pages never share
            // views.
            View rootView = getLayoutInflater().inflate(R.layout.help_pager_item, null);
            ImageView mHelpIcon = (ImageView) rootView.findViewById(R.id.help_pager_icon);
            ImageView mHelpItem1 = (ImageView) rootView.findViewById(R.id.help_pager_item1);
            ImageView mHelpItem2 = (ImageView) rootView.findViewById(R.id.help_pager_item2);
            ImageView mHelpItem3 = (ImageView) rootView.findViewById(R.id.help_pager_item3);
            ImageView mHelpItem4 = (ImageView) rootView.findViewById(R.id.help_pager_item4);
            TextView mHelpText1 = (TextView) rootView.findViewById(R.id.help_pager_text1);
            TextView mHelpText2 = (TextView) rootView.findViewById(R.id.help_pager_text2);
            TextView mHelpText3 = (TextView) rootView.findViewById(R.id.help_pager_text3);

            if (i < PAGER_NUMBER) {
                mHelpIcon.setImageResource(mHelpImageIds[i]);
                // For page 1 this reads indices 3, 4 and 5.
                mHelpText1.setText(mHelpTextIds[i * 3]);
                mHelpText2.setText(mHelpTextIds[i * 3 + 1]);
                mHelpText3.setText(mHelpTextIds[i * 3 + 2]);
            }

            // Across these four branches, the dot matching the page index gets ic_point_normal and
            // the other three get ic_point_disabled.
            if (i == 0) {
                mHelpItem1.setImageResource(R.drawable.ic_point_normal);
                mHelpItem2.setImageResource(R.drawable.ic_point_disabled);
                mHelpItem3.setImageResource(R.drawable.ic_point_disabled);
                mHelpItem4.setImageResource(R.drawable.ic_point_disabled);
            }

            if (i == 1) {
                mHelpItem2.setImageResource(R.drawable.ic_point_normal);
                mHelpItem1.setImageResource(R.drawable.ic_point_disabled);
                mHelpItem3.setImageResource(R.drawable.ic_point_disabled);
                mHelpItem4.setImageResource(R.drawable.ic_point_disabled);
            }

            if (i == 2) {
                mHelpItem3.setImageResource(R.drawable.ic_point_normal);
                mHelpItem1.setImageResource(R.drawable.ic_point_disabled);
                mHelpItem2.setImageResource(R.drawable.ic_point_disabled);
                mHelpItem4.setImageResource(R.drawable.ic_point_disabled);
            }

            // Only page 3's copies of the service layout, start button, checkbox and service text
            // are kept in fields; their clicks go to onClick.
            if (i == 3) {
                mServiceLayout = (LinearLayout) rootView.findViewById(R.id.service_layout);
                mStartButton = (Button) rootView.findViewById(R.id.start_button);
                mStartButton.setOnClickListener(this);
                mSelect = (CheckBox) rootView.findViewById(R.id.select_checkbox);
                mSelect.setOnClickListener(this);
                mServiceText = (TextView) rootView.findViewById(R.id.service_textview);
                mServiceText.setOnClickListener(this);
                mHelpItem4.setImageResource(R.drawable.ic_point_normal);
                mHelpItem1.setImageResource(R.drawable.ic_point_disabled);
                mHelpItem2.setImageResource(R.drawable.ic_point_disabled);
                mHelpItem3.setImageResource(R.drawable.ic_point_disabled);
            }

            mListViews.add(rootView);

        }

        mHelpAdapter = new FirstEnterHelpAdapter(mListViews);

        mViewPager.setAdapter(mHelpAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(this);

        // This must run after the loop, because updateIndicator reads mServiceLayout, which is
        // only set on the i == 3 pass; position 0 hides it.
        updateIndicator(0);
    }

    private void updateIndicator(int position) {
        // True only for the last position (3 when PAGER_NUMBER is 4); every other position uses
        // GONE, so the layout takes no space.
        boolean isDisplay = (position == PAGER_NUMBER - 1);
        if (isDisplay) {
            mServiceLayout.setVisibility(View.VISIBLE);
        } else {
            mServiceLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // The ViewPager calls this on each page change, which keeps the service layout's
        // visibility in step with the page shown.
        updateIndicator(arg0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset on every resume, so an earlier low-space result does not carry over;
        // it becomes true only when the check below finishes the activity.
        NoteApp.isLowSpace = false;
        if (NoteApp.getInstance().getAvailableInternalMemorySize() <= NoteApp.STORAGE_WARNING_LONG) {

            NoteApp.isLowSpace = true;
            Toast.makeText(FirstEnterHelpActivity.this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_button:
                // Writes first=false to the private "count" preferences, with a synchronous
                // commit, before the launch task starts.
                SharedPreferences sharePreferences = getSharedPreferences("count", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharePreferences.edit();
                editor.putBoolean("first", false);
                editor.commit();
                StartTask task = new StartTask();
                // The thread pool executor lets this task run without queuing behind tasks on
                // AsyncTask's default serial executor; no parameters are passed.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);

                break;
            case R.id.select_checkbox:
                acceptService(v);
                break;
            case R.id.service_textview:
                showServiceDialog();
                break;
        }
    }

    /**
     * onPreExecute shows a spinner on the UI thread, doInBackground starts HomeActivity, and
     * onPostExecute dismisses the spinner and finishes this activity.
     */
    class StartTask extends AsyncTask<String, Integer, String> {

        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The returned dialog is the one kept; the field passed in is replaced inside
            // setProgressDialog.
            mProgressDialog = setProgressDialog(R.string.start_loading, mProgressDialog);
        }

        @Override
        protected String doInBackground(String... arg0) {
            startActivity(new Intent(FirstEnterHelpActivity.this, HomeActivity.class));
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any exception from dismiss is swallowed, so finish() still runs.
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {

            }
            finish();
        }

    }

    /**
     * Builds a new spinner with the given message that is not cancelled by an outside touch. If
     * show() throws, the trace is printed and the dialog is still returned, unshown.
     */
    private ProgressDialog setProgressDialog(int resId, ProgressDialog mProgressDialog) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getText(resId));
        mProgressDialog.setCanceledOnTouchOutside(false);

        try {
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mProgressDialog;
    }

    private void acceptService(View v) {
        // The start button is enabled exactly when the checkbox is checked, and each click also
        // stores that choice through StaticsPolicy.
        boolean bisAccept = ((CheckBox) v).isChecked();
        if (bisAccept) {
            mStartButton.setEnabled(true);
        } else {
            mStartButton.setEnabled(false);
        }

        StaticsPolicy staticsPolicy = new StaticsPolicy(FirstEnterHelpActivity.this);
        staticsPolicy.setAcceptPreference(bisAccept);
    }

    private void showServiceDialog() {
        // Shows the service terms with a single close button, which only dismisses the dialog.
        new AlertDialog.Builder(FirstEnterHelpActivity.this)

        .setTitle(getResources().getString(R.string.service_item))

        .setMessage(R.string.service_content)

        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

}
