/*
 * Collects app statistics and uploads them to a server. init caches the application context in a
 * static field and fills GlobalInfo with the API key and market from manifest meta-data, the
 * version name, ANDROID_ID, the carrier name and the data network type. Launch counts and events
 * go through ActionManager, feedback is stored directly through MetricModule, and all records
 * share one SharedPreferences file. sendCollectionInfo starts a background thread that gathers
 * every stored record whose key starts with a record type value and POSTs them as one JSON array;
 * it deletes them only when the server reports the whole batch as accepted. increaseUseTimes,
 * sendFeedBackDirect and upload do nothing, or return false, until init has run, while onEvent
 * runs init itself.
 */
package com.talletia.statistics.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.talletia.statistics.sdk.comm.ConstantDefine;
import com.talletia.statistics.sdk.module.metric.MetricModule;
import com.talletia.statistics.sdk.offline.ActionManager;
import com.talletia.statistics.sdk.util.Constants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计入口: 启动次数, 事件, 反馈, 上传到统计服务器
 * (服务器地址为系统属性 statistics.url)
 */
public class ZTEStatistics {
    /**
     * Application context set by init. Null means the SDK is not initialised, and several methods
     * check this before touching storage.
     */
    private static Context appContext;

    public static void init(Context context) {
        // Keeping the application context instead of the passed one means this static field never
        // holds an activity.
        appContext = context.getApplicationContext();
        MetricModule.init(appContext);
        try {
            PackageManager pm = appContext.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // String.valueOf accepts any meta-data value type, so a key stored as a number in
                // the manifest also becomes text.
                GlobalInfo.apiKey = String.valueOf(info.metaData.get(Constants.APPUID));
                GlobalInfo.market = info.metaData.getString(Constants.MARKET, "");
            }
            GlobalInfo.version = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("no package info", e);
        }
        // GlobalInfo.imei is filled with ANDROID_ID, not with a telephony device id.
        GlobalInfo.imei = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        GlobalInfo.currentCarrier = tm.getNetworkOperatorName();
        try {
            // getDataNetworkType needs the phone-state permission. Without it, the
            // SecurityException leaves 0, the platform's unknown network type.
            GlobalInfo.networkType = tm.getDataNetworkType();
        } catch (SecurityException e) {
            GlobalInfo.networkType = 0;
        }
    }

    private static void initIfNeeded(Context context) {
        if (appContext == null) {
            init(context);
        }
    }

    public static void increaseUseTimes() {
        // Before init this records nothing and gives no error, unlike onEvent, which initialises
        // itself from the context it is given.
        if (appContext == null) {
            return;
        }
        ActionManager.increaseAppUse(appContext);
    }

    public static void onEvent(Context context, String... tags) {
        // Initialises lazily with the caller's context, so events can be logged without an earlier
        // init call.
        initIfNeeded(context);
        ActionManager.onEvent(context, tags);
    }

    public static void sendFeedBackDirect(String content, String phone, String email) {
        if (appContext == null) {
            return;
        }
        Map<String, String> data = new HashMap<String, String>();
        data.put("content", content);
        data.put("phone", phone);
        data.put("email", email);
        data.put(Constants.IMEI, GlobalInfo.imei);
        // Each feedback is saved under the type value plus "_" plus System.nanoTime. Separate
        // feedbacks therefore get distinct keys instead of overwriting one another, and upload
        // still finds them by the type prefix.
        MetricModule.save(ConstantDefine.RecordType.FEEDBACK.getTypeValue() + "_" + System.nanoTime(),
                MetricModule.newPayload(data, ConstantDefine.RecordType.FEEDBACK));
    }

    public static void sendCollectionInfo() {
        sendCollectionInfo(null);
    }

    /**
     * 在当前界面操作之后, 于后台把保存的记录上传, 服务器接受后删除这些记录
     */
    public static void sendCollectionInfo(final CollectionSendResult result) {
        // If a callback is given, it runs on this upload thread, not on the main thread.
        final Thread upload = new Thread(new Runnable() {
            public void run() {
                boolean ok = upload();
                if (result != null) {
                    result.result(ok);
                }
            }
        });
        // The thread is started from a post to the main looper, so the upload begins only after
        // the main thread has finished its current work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                upload.start();
            }
        });
    }

    private static boolean upload() {
        if (appContext == null) {
            return false;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        JSONArray records = new JSONArray();
        Map<String, String> keys = new HashMap<String, String>();
        // Every stored entry is checked against every record type. A key that matches a prefix is
        // parsed, and its raw text is remembered so that only that exact version is deleted later.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            for (ConstantDefine.RecordType type : ConstantDefine.RecordType.values()) {
                if (entry.getKey().startsWith(type.getTypeValue())) {
                    try {
                        records.put(new JSONObject((String) entry.getValue()));
                        keys.put(entry.getKey(), (String) entry.getValue());
                    } catch (JSONException e) {
                        Log.e("bad record " + entry.getKey(), e);
                    }
                }
            }
        }
        // The server URL comes from the statistics.url system property. Records are read before
        // this check, and nothing is sent or deleted when the property is unset.
        String url = System.getProperty("statistics.url");
        if (url == null) {
            return false;
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(records.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any reply other than 200 keeps all records for a later attempt.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = con.getInputStream();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            in.close();
            // The reply must be JSON whose accepted field equals the number of records sent. A
            // missing field reads as -1, so sending 3 and getting accepted 2, or no field at all,
            // keeps everything.
            if (new JSONObject(body).optInt("accepted", -1) != records.length()) {
                return false;
            }
            // Locking MetricModule.class excludes its static synchronized save and onEventInfo, so
            // no record can be rewritten between the comparison and the commit.
            synchronized (MetricModule.class) { // 读取之后又被改写的记录还未上传, 保留
                SharedPreferences.Editor editor = prefs.edit();
                for (Map.Entry<String, String> key : keys.entrySet()) {
                    if (key.getValue().equals(prefs.getString(key.getKey(), null))) {
                        editor.remove(key.getKey());
                    }
                }
                editor.commit();
            }
            return true;
        } catch (Exception e) {
            Log.e("upload failed", e);
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
