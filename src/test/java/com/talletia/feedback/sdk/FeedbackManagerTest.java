/*
 * Robolectric tests for opening the feedback portal. openPortal runs FeedbackManager.feedback from
 * a fresh activity, waits for the started intent, checks the URI prefix, and decrypts the
 * clientinfo query parameter back into JSON. One test checks the payload before and after sign-in,
 * and checks that the account's phone number never reaches the log. The other checks that the
 * portal still opens, and that its worker threads end, when the account service is bound but never
 * connects.
 */
package com.talletia.feedback.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.zx.AuthComp.AccountService;

import zte.com.cn.cloudnotepad.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedbackManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private JSONObject openPortal() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FeedbackManager(activity).feedback();
        StandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri uri = shadowOf(activity).getNextStartedActivity().getData();
        assertTrue(uri.toString().startsWith("http://portal.example/feedback/?clientinfo="));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // The key is the first eight bytes of the key string, as DES requires, used with ECB and
        // PKCS5 padding. The parameter itself is URL-safe Base64.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf("FEEDBACK_DES_KEY".getBytes(), 8), "DES"));
        byte[] plain = cipher.doFinal(Base64.decode(uri.getQueryParameter("clientinfo"), Base64.URL_SAFE));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void portalGetsTheEncryptedClientInfoWithTheAccount() throws Exception {
        JSONObject signedOut = openPortal();
        assertEquals("2.0.6", signedOut.getString("sdkVer"));

        StandIn.installAccountService(app);
        // Signing in before the second call makes the account id and phone number expected inside
        // the decrypted JSON.
        AccountService.signIn(app, "42", "ann@example.com", "13800000000");
        JSONObject signedIn = openPortal();
        assertTrue(signedIn.toString(), signedIn.toString().contains("13800000000"));
        assertTrue(signedIn.toString().contains("42"));
        assertFalse("the account stays out of the log",
                ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("13800000000")));
    }

    private static boolean feedbackThreadLeft() {
        // Searches every live thread's stack for a frame from a nested or anonymous
        // FeedbackManager class, that is, a class name starting with FeedbackManager$.
        return Thread.getAllStackTraces().values().stream().anyMatch(frames -> Arrays.stream(frames)
                .anyMatch(frame -> frame.getClassName().startsWith(FeedbackManager.class.getName() + "$")));
    }

    @Test
    public void portalOpensWithoutTheAccountWhenItsServiceNeverConnects() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandIn.installAccountService(app);
        new FeedbackManager(activity).feedback();
        // the main looper is not run from here on, so the bound account service never connects
        for (int i = 0; i < 200 && (shadowOf(activity).peekNextStartedActivity() == null || feedbackThreadLeft()); i++) {
            Thread.sleep(50);
        }
        assertNotNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse("the retries end their threads", feedbackThreadLeft());
    }
}
