/*
 * Connects to an account app's service. It resolves an action intent to an explicit component,
 * binds on the main thread, and reads the signed-in user as JSON once per connection.
 * onServiceConnected fills mUser before the listener runs, so the listener can already call
 * isLogin, getAccount or getUserId. Token getters return null, and token setters do nothing, while
 * no binder is held.
 */
package zte.com.cn.cloudnotepad.backup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.zx.AuthComp.IMyService;

/**
 * 账号服务的封装: 绑定账号应用的服务, 读取当前账号和令牌
 */
public class ZteAccountUtils {
    private static final String TAG = "ZteAccountUtils";
    private static final String SERVICE_ACTION = "org.zx.AuthComp.IMyService";

    private Context mContext;
    private IMyService mService;
    private OnServiceConnectedListener mListener;
    /**
     * Set only when the posted bind call actually runs and succeeds.
     */
    private boolean mBound = false;
    /**
     * Null when no user is signed in or the user text could not be parsed.
     */
    private JSONObject mUser;

    public interface OnServiceConnectedListener {
        void onConnect(IMyService service);
    }

    public ZteAccountUtils(Context context) {
        mContext = context;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IMyService.Stub.asInterface(service);
            // Reads the user before the listener is notified, so the cached state is ready when it
            // runs.
            readUser();
            if (mListener != null) {
                mListener.onConnect(mService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is cleared; the cached user stays until the next connection reads it
            // again.
            mService = null;
        }
    };

    /**
     * Only logs the action. It is handed out by getConnectivityReceiver and never registered in
     * this class.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "connectivity changed: " + intent.getAction());
        }
    };

    public void setOnServiceConnectedListener(OnServiceConnectedListener listener) {
        mListener = listener;
    }

    /**
     * Returns true as soon as a matching service is found, before any bind happens. The bind is
     * posted to the main thread, so a failed bind is not reported to the caller and only shows as
     * mBound staying false.
     */
    public boolean bindService() {
        Intent intent = new Intent(SERVICE_ACTION);
        ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
        // No installed app handles the action.
        if (info == null) {
            return false;
        }
        // Makes the intent explicit, which Android requires for binding to a service.
        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        final Intent explicit = intent;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mBound = mContext.bindService(explicit, mConnection, Context.BIND_AUTO_CREATE);
            }
        });
        return true;
    }

    public void unbindService() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }

    public BroadcastReceiver getConnectivityReceiver() {
        return mConnectivityReceiver;
    }

    private void readUser() {
        // Cleared first, so a remote failure, a null user or bad JSON all leave the state logged
        // out.
        mUser = null;
        try {
            String user = mService.getUser();
            if (user != null) {
                mUser = new JSONObject(user);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getUser failed", e);
        } catch (JSONException e) {
            Log.e(TAG, "bad user", e);
        }
    }

    public boolean isLogin() {
        return mUser != null;
    }

    public String getAccount() {
        if (mUser == null) {
            return null;
        }
        // Prefers the mobile number and falls back to email: {"email":"a@b"} gives "a@b", and {}
        // gives null.
        String mobile = mUser.optString("mobile", null);
        return mobile != null ? mobile : mUser.optString("email", null);
    }

    public String getUserId() {
        return mUser == null ? null : mUser.optString("uid", null);
    }

    public String getBaiduAccessToken() {
        try {
            // Null when unbound or when the remote call fails.
            return mService == null ? null : mService.getBaiduToken();
        } catch (RemoteException e) {
            return null;
        }
    }

    public String getToken() {
        try {
            return mService == null ? null : mService.getToken();
        } catch (RemoteException e) {
            return null;
        }
    }

    public void createBaiduDiskAccount(String token, String expires) {
        // Same call as updating; the service stores the token either way.
        updateBaiduDiskAccount(token, expires);
    }

    public void updateBaiduDiskAccount(String token, String expires) {
        try {
            if (mService != null) {
                mService.setBaiduToken(token, expires);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "setBaiduToken failed", e);
        }
    }

    public void managerAccount(Context context) {
        startAccountApp(context, "org.zx.AuthComp.MANAGE_ACCOUNT");
    }

    public void startClient(Context context) {
        startAccountApp(context, "org.zx.AuthComp.LOGIN");
    }

    private void startAccountApp(Context context, String action) {
        try {
            // Any exception is logged and swallowed, for example when no app handles the action.
            context.startActivity(new Intent(action));
        } catch (Exception e) {
            Log.e(TAG, "no account app for " + action, e);
        }
    }
}
