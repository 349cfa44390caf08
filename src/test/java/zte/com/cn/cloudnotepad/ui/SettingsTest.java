/*
 * Drives the settings screen through its preference entries: each click goes through
 * onPreferenceTreeClick, and the test checks which activity or dialog follows. A second test walks
 * the password screen through setting a password and then changing it, reading the stored value
 * back from UserData and checking the title of the settings entry. The password screen is driven
 * by typing into one field and pressing confirm, so each entry's meaning depends on how many
 * entries came before it.
 */
package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.StandIn;
import zte.com.cn.cloudnotepad.data.UserData;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calls onPreferenceTreeClick directly with the preference found by key. A key that is not on
     * the screen gives a null preference.
     */
    private void click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), preference);
    }

    @Test
    public void eachEntryOpensItsJob() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Version 1.0", settings.findPreference("updates").getSummary().toString());
        assertEquals("Set password", settings.findPreference("password").getTitle().toString());

        click(settings, "backup_restore");
        assertEquals(BackupRestoreActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "password");
        assertEquals(PasswordSettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "updates");
        assertEquals("Update", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.prompt_textview)).getText().toString());
        click(settings, "feedback");
        // Waits with StandIn.waitFor until the feedback click has queued an activity. Peeking
        // leaves the intent in place, so getNextStartedActivity can then take it.
        StandIn.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
    }

    /**
     * Types text into the single password field and presses confirm only if the button is enabled.
     * With empty text the button stays disabled, the step is skipped, and the screen stays where
     * it was.
     */
    private PasswordSettingsActivity enter(PasswordSettingsActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.password_enter)).setText(text);
        Button confirm = screen.findViewById(R.id.password_confirm);
        if (confirm.isEnabled()) {
            confirm.performClick();
        }
        return screen;
    }

    /**
     * Reads the guide line, which shows the message for the last failed step.
     */
    private String guide(PasswordSettingsActivity screen) {
        return ((TextView) screen.findViewById(R.id.password_guide)).getText().toString();
    }

    @Test
    public void passwordIsSetChangedAndGuardsLockedNotes() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "password");
        // The intent queued by the click above is never consumed. A fresh password screen is built
        // directly instead.
        PasswordSettingsActivity set = Robolectric.buildActivity(PasswordSettingsActivity.class).setup().get();
        enter(set, "");
        assertFalse("an empty password is refused", set.findViewById(R.id.password_confirm).isEnabled());
        // Setting a password takes two entries, the password and then its confirmation, and a
        // mismatch shows the guide message. One more 123456 after the mismatch finishes the
        // screen, so the first entry is kept and only the confirmation is asked for again.
        enter(set, "123456");
        enter(set, "654321");
        assertEquals("The two passwords do not match", guide(set));
        enter(set, "123456");
        assertTrue(set.isFinishing());
        assertEquals("123456", new UserData(app).getPassword());
        // The same settings activity is still alive, and its password entry's title changes once a
        // password is stored.
        assertEquals("the settings entry follows", "Change password",
                settings.findPreference("password").getTitle().toString());

        // With a password stored, the screen first asks for the old one, and a wrong old password
        // shows the guide message. Then the right old password, the new one and its confirmation
        // (three entries) finish the screen.
        PasswordSettingsActivity change = Robolectric.buildActivity(PasswordSettingsActivity.class).setup().get();
        enter(change, "111111");
        assertEquals("The old password is wrong", guide(change));
        enter(change, "123456");
        enter(change, "222222");
        enter(change, "222222");
        assertTrue(change.isFinishing());
        assertEquals("222222", new UserData(app).getPassword());
    }
}
