/*
 * Settings screen that signs the user in to a cloud account and backs up or restores notes over
 * the network. On each resume it binds the account service on a worker thread behind a spinner,
 * and then refreshes the account title and the last-backup text on the main thread. A tap on a
 * preference stores that preference's order in mState, which selects account, backup or restore.
 * handleByNetworkState then picks an action from the login state and the connection type. Backup
 * and restore start straight away on Wi-Fi, ask first on mobile data, and show an error when there
 * is no connection.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.mifavor.widget.PreferenceActivityZTE;

import org.zx.AuthComp.IMyService;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.backup.BackupManager;
import zte.com.cn.cloudnotepad.backup.BackupUtils;
import zte.com.cn.cloudnotepad.backup.RestoreManager;
import zte.com.cn.cloudnotepad.backup.UnLoginDbParser;
import zte.com.cn.cloudnotepad.backup.ZteAccountUtils;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.utils.DataFormatUtils;
import zte.com.cn.cloudnotepad.utils.NoteUtils;

public class BackupRestoreActivity extends PreferenceActivityZTE {
    private Preference mAccount;
    private TextView mBackupMessage;
    /**
     * Return codes of getNetworkState. NO_CONNECTED is -1, so it cannot clash with the two
     * connected values.
     */
    private final int WIFI_CONNECTED = 1;
    private final int MOBILE_CONNECTED = 2;
    private final int NO_CONNECTED = -1;
    public ZteAccountUtils mZteAccountUtils;
    /**
     * Compared against preference.getOrder(), so the preference order in backup_restore_preference
     * must be 0 for account, 1 for backup and 2 for restore.
     */
    private final int STATE_ACCOUNT = 0;
    private final int STATE_BACKUP = 1;
    private final int STATE_RESTORE = 2;
    /**
     * Set on every preference click and read later by the no-Wi-Fi dialog's OK button, so that
     * button acts on the most recent click.
     */
    private int mState;
    private ProgressDialog mProgressDialog;
    private AlertDialog mNoWifiDlg;
    /**
     * Built when the activity is constructed, so runnables posted here from the binding thread run
     * on the main thread.
     */
    private Handler mHandler = new Handler();
    private BroadcastReceiver mConnectivityReceiver;
    private IntentFilter mIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.backup_restore_preference);
        setContentView(R.layout.backup_restore);
        setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));
        mAccount = (Preference) findPreference("account");
        mBackupMessage = (TextView)findViewById(R.id.backup_message);
        InitActionBar();
        // The warning dialog can appear on top of the spinner that onResume shows afterwards.
        needNetworkPrompt();
    }

    private void InitActionBar(){
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setBackgroundDrawable(getResources().getDrawable(R.color.theme_color));
        actionbar.setDisplayShowHomeEnabled(false);
    }

    private void needNetworkPrompt() {
        SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(this);

        // With the default of false the prompt is shown. Only checking the box and pressing OK
        // stores true, which suppresses the prompt from then on.
        boolean needNetworkPrompt = sps.getBoolean("needNetworkPrompt", false);
        if (!needNetworkPrompt) {
            createNetworkPromptDlg();
        }
    }

    private void createNetworkPromptDlg() {
        LinearLayout layout = initDlgLayout();
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.prompt_checkbox);
        new AlertDialog.Builder(this)
                .setTitle(R.string.system_prompt)
                .setView(layout)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (checkBox.isChecked()) {
                                    saveNetworkPrompt();
                                }
                            }
                        }).setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the network warning leaves the screen completely.
                        finish();

                    }
                }).show();
    }

    protected void saveNetworkPrompt() {
        SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sps.edit();
        edit.putBoolean("needNetworkPrompt", true);
        // commit writes synchronously, so the flag is stored before the dialog closes.
        edit.commit();
    }

    private LinearLayout initDlgLayout() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(BackupRestoreActivity.this)
                .inflate(R.layout.checkbox_prompt, null);
        ((TextView) layout.findViewById(R.id.prompt_textview))
                .setText(R.string.network_connection_prompt);
        ((TextView) layout.findViewById(R.id.prompt_checkbox_textview))
                .setText(R.string.do_not_prompt);
        return layout;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The helper and receiver are recreated in every onResume, so they are released here to
        // keep each bind and registration paired with one pause.
        mZteAccountUtils.unbindService();
        unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new helper is made on each resume, so any login or logout done in another app since
        // the last pause is picked up.
        mZteAccountUtils = new ZteAccountUtils(this);
        bindService();
        mConnectivityReceiver = mZteAccountUtils.getConnectivityReceiver();
        mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectivityReceiver, mIntentFilter);
    }

    private void bindService() {
        // Dismiss a spinner left over from an earlier resume before replacing it, so it is not
        // left showing with no reference to it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getText(R.string.refresh));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener is registered before binding so that a connection reported during
                // bindService is not missed.
                mZteAccountUtils.setOnServiceConnectedListener(new ZteAccountUtils.OnServiceConnectedListener() {
                    @Override
                    public void onConnect(IMyService service) {
                        Log.w("BackupRestoreActivity", "onConnect service = " + service);
                        // Runs on whichever thread delivers the callback. Only initView hops to
                        // the main thread.
                        updateAccount();
                        initView();
                    }
                });
                // When binding fails, no onConnect callback is expected, so the view is filled in
                // here and the spinner is closed. The account state is not updated on this path.
                if (!mZteAccountUtils.bindService()) {
                    initView();
                }
            }
        }).start();
    }

    private void initView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                initActivity();
                // Checking isShowing avoids dismissing a spinner that another pass through
                // initView has already closed.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    protected void initActivity() {
        mBackupMessage.setText(getBackupMessage());
        // Shows the account name when logged in, otherwise the generic username label.
        if (mZteAccountUtils.isLogin()) {
            mAccount.setTitle(mZteAccountUtils.getAccount());
        } else {
            mAccount.setTitle(getText(R.string.username));
        }
    }
    /**
     * Public so that other classes can update the label with a new timestamp after a backup.
     */
    public void updateBackupMessage(long time){
        mBackupMessage.setText(getBackupTime(time));
    }

    private String getBackupTime(long time) {
        String timeStr =DataFormatUtils.formatYearMonthDayTimeString(this, time);
        return getString(R.string.last_backup_time, timeStr);
    }

    private String getBackupMessage() {
        long backupTime = BackupUtils.getBackupTimeFromSharedPrefs(this);
        // A stored time of 0 means no backup has been recorded, so the "never backed up" text is
        // shown instead of a date.
        return backupTime == 0? getString(R.string.never_backed_up)
                :getBackupTime(backupTime);
    }
    private void updateAccount() {
        String oldUserId = BackupUtils.getUidFromSharedPrefs(this);
        String newUserId = mZteAccountUtils.getUserId();
        boolean isLoginStateChanged
                = BackupUtils.checkLoginStateChanged(this, oldUserId, newUserId);

        // When the user has changed, the stored uid and token are refreshed and the note database
        // is switched to the new uid. Widgets are then told to redraw.
        if (isLoginStateChanged) {
            BackupUtils.saveUidToSharedPrefs(this, newUserId);
            String accessToken = mZteAccountUtils.getBaiduAccessToken();
            BackupUtils.saveAccessTokenToSharedPrefs(this, accessToken);
            BackupUtils.changeDataBaseByUid(this, newUserId);
            // An empty old uid means the user was logged out before. The notes in the logged-out
            // database are then parsed by UnLoginDbParser.
            if (TextUtils.isEmpty(oldUserId)) {
                Log.d("NoteDebug", "changed from unlogin to login state");
                UnLoginDbParser unLoginDbTransfer = new UnLoginDbParser(this);
                unLoginDbTransfer.parse();
            }
            // setPackage limits the broadcast to this app's own receivers.
            Intent updateWidgetIntent = new Intent("talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(NoteApp.getInstance().getPackageName());
            sendBroadcast(updateWidgetIntent);
        }
        // Runs whether or not the account changed, because the active database may differ from the
        // one used when the last reminder was set.
        NoteUtils.setNextReminder(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean isHandled = true;
        switch (id) {
            // The action bar's up arrow simply closes the screen.
            case android.R.id.home:
                finish();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The click is still passed to the superclass, so any default preference handling also
        // runs.
        mState = preference.getOrder();
        handleByNetworkState();
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void handleByNetworkState() {
        int networkState = getNetworkState();
        String dlgTitle = getDlgTitle();
        // A logged-out user is sent to the sign-in client whichever item was tapped and whatever
        // the network state.
        if(mZteAccountUtils.isLogin()){
            // Account management needs no network check.
            if (mState == STATE_ACCOUNT) {
                mZteAccountUtils.managerAccount(this);
                return;
            }
            if (networkState == WIFI_CONNECTED) {
                 // A backup starts only when at least one note exists. With zero notes a toast is
                 // shown instead.
                 if (mState == STATE_BACKUP) {
                      NotesData data = new NotesData(this);
                      if(data.getNotesNumber()>0){
                          new BackupManager(this, mZteAccountUtils);
                      }else{
                          Toast.makeText(this,getText(R.string.no_backup_notes),
                                  Toast.LENGTH_SHORT).show();
                      }
                 } else {
                      new RestoreManager(this, mZteAccountUtils);
                 }
            } else if (networkState == MOBILE_CONNECTED) {
                 createNoWifiDlg(dlgTitle);
            } else {
                 createNoNetworkDlg();
            }
        } else {
            mZteAccountUtils.startClient(this);
        }
    }

    private String getDlgTitle() {
        // Every state other than STATE_BACKUP gives the restore title. It is computed for every
        // click but used only in the mobile-data dialog.
        return (mState == STATE_BACKUP? getString(R.string.backup): getString(R.string.restore));
    }

    private int getNetworkState(){
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi takes precedence. If both Wi-Fi and mobile are connected, the result is
        // WIFI_CONNECTED (1). With Wi-Fi info null or disconnected and mobile connected, it is
        // MOBILE_CONNECTED (2). Otherwise it is NO_CONNECTED (-1).
        return (wifiNetInfo == null || !wifiNetInfo.isConnected())?
                (mobNetInfo != null && mobNetInfo.isConnected() ? MOBILE_CONNECTED : NO_CONNECTED) : WIFI_CONNECTED;
    }

    /**
     * The dialog only informs the user. Its button does nothing beyond closing it.
     */
    private void createNoNetworkDlg(){
        new AlertDialog.Builder(this)
            .setTitle(R.string.title_fail)
            .setMessage(R.string.no_network_message)
            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
    }

    private void createNoWifiDlg(String title){
        // The message names backup or restore from mState, matching the title chosen in
        // getDlgTitle.
        String message = (mState == STATE_BACKUP)? getString(R.string.no_wifi_message_backup)
                        : getString(R.string.no_wifi_message_restore);
        mNoWifiDlg = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK means the user accepts using mobile data. The chosen operation then
                    // starts, without the empty-notes check done on Wi-Fi.
                    if(mState == STATE_BACKUP){
                       new BackupManager(BackupRestoreActivity.this, mZteAccountUtils);
                    }else{
                       new RestoreManager(BackupRestoreActivity.this, mZteAccountUtils);
                    }
                }
            })
            .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                // Cancel closes the dialog and starts nothing.
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            }).show();
    }
}
