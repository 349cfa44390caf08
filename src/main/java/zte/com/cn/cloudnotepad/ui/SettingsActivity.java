/*
 * Hosts the settings screen, where preference taps start backup and restore, password setup, an
 * update check or feedback. onCreate loads the preference XML, fills in the password title and
 * version summary, and registers a connectivity receiver that onDestroy unregisters. When
 * connectivity drops while an update check object exists, that check is told the network is gone.
 * The password entry's title is refreshed through a static completion listener handed to
 * PasswordSettingsActivity.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import com.talletia.feedback.sdk.FeedbackManager;
import com.talletia.mifavor.widget.PreferenceActivityZTE;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.UserData;
import zte.com.cn.cloudnotepad.update.CheckUpdate;

public class SettingsActivity extends PreferenceActivityZTE {

    private CheckUpdate mCheckUpdate;

    private IntentFilter mIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        setContentView(R.layout.settings_layout);
        setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));
        InitActionBar();
        initActivity();
        mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectivityReceiver, mIntentFilter);
    }

    private void InitActionBar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.theme_color));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(R.string.settings);
    }

    private void initActivity() {
        updatePasswordPre();
        Preference updatePre = (Preference) findPreference("updates");
        String versionCode = this.getString(R.string.version_code, getVersionCode());
        updatePre.setSummary(versionCode);
    }

    /**
     * The title reads set-password when no password is stored and modify-password otherwise, so it
     * has to be recomputed after the password screen completes.
     */
    private void updatePasswordPre() {
        Preference passwordPre = (Preference) findPreference("password");
        if (getPassword() == null) {
            passwordPre.setTitle(R.string.set_password);
        } else {
            passwordPre.setTitle(R.string.modify_password);
        }
    }

    /**
     * Returns the package versionName, falling back to "1.0.0" when the package lookup fails; the
     * result is formatted into the update entry's summary.
     */
    private String getVersionCode() {
        PackageManager mPm = NoteApp.getInstance().getPackageManager();
        String versionCode = "1.0.0";
        try {
            PackageInfo pinfo = mPm.getPackageInfo(NoteApp.getInstance()
                    .getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * A fresh UserData is created on each call; a null result means no password has been saved.
     */
    private String getPassword() {
        UserData userData = new UserData(this);
        Log.d("SettingsActivity", "password set: " + (userData.getPassword() != null));
        return userData.getPassword();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Entries are routed by their order within the preference screen, not by key: 0 is backup
        // and restore, 1 password settings, 2 update check and 3 feedback; any other order falls
        // through to the base handling only.
        switch (preference.getOrder()) {
            case 0:
                 Intent intentBR = new Intent(SettingsActivity.this,
                 BackupRestoreActivity.class);
                 startActivity(intentBR);
                break;
            case 1:
                Intent intentPassword = new Intent(SettingsActivity.this,
                PasswordSettingsActivity.class);
                startActivity(intentPassword);
                // The listener is registered statically on PasswordSettingsActivity right after
                // launching it; its callback re-runs updatePasswordPre so the title switches from
                // set to modify once a password exists.
                PasswordSettingsActivity.setOnCompleteListener(new PasswordSettingsActivity.OnCompleteListener() {

                    @Override
                    public void onComplete() {
                        updatePasswordPre();
                    }

                });
                break;
            case 2:
                 // The CheckUpdate instance is kept in mCheckUpdate so the connectivity receiver
                 // can reach it later; each tap replaces the previous one.
                 mCheckUpdate = new CheckUpdate(this,false);
                 mCheckUpdate.startCheckUpdate();
                break;
            case 3:
                 new FeedbackManager(this).feedback();
                break;
            default:
                break;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // The action bar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(mConnectivityReceiver);
    }

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Only a lost connection is acted on, and only after an update check has been
                // started from this screen.
                if (!NoteApp.getInstance().checkNetworkState()) {
                    if (null != mCheckUpdate){
                        mCheckUpdate.networkUnconnected();
                    }
                }
            }

        }
    };
}
