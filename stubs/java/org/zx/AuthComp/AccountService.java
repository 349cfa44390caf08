// Stand-in for the ZTE account app's service (not to be had here). The signed-in account is kept in
// the preferences "stub_account" (uid, email, mobile); signIn/signOut change it, as the account app's
// own screens would. Bound with the intent action "org.zx.AuthComp.IMyService".
package org.zx.AuthComp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountService extends Service {
    public static final String ACTION = "org.zx.AuthComp.IMyService";

    public static void signIn(Context context, String uid, String email, String mobile) {
        prefs(context).edit().putString("uid", uid).putString("email", email).putString("mobile", mobile)
                .putString("token", "account-" + uid).commit();
    }

    public static void signOut(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("stub_account", Context.MODE_PRIVATE);
    }

    private final IMyService.Stub mBinder = new IMyService.Stub() {
        @Override
        public String getUser() {
            SharedPreferences p = prefs(AccountService.this);
            if (!p.contains("uid")) {
                return null;
            }
            try {
                return new JSONObject().put("uid", p.getString("uid", null)).put("email", p.getString("email", null))
                        .put("mobile", p.getString("mobile", null)).toString();
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String getToken() {
            return prefs(AccountService.this).getString("token", null);
        }

        @Override
        public String getBaiduToken() {
            return prefs(AccountService.this).getString("baidu_token", null);
        }

        @Override
        public void setBaiduToken(String token, String expires) {
            prefs(AccountService.this).edit().putString("baidu_token", token).putString("baidu_expires", expires).commit();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
