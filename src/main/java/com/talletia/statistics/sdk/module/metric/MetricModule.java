/*
 * Stores statistics records as JSON text in the shared statistics preferences file, one key per
 * record. newPayload builds a record holding the type value, the current time in seconds, device
 * and version info, and the caller's key/value pairs. save writes it with a synchronous commit.
 * init must run first, because getPrefs uses the stored context.
 */
package com.talletia.statistics.sdk.module.metric;

import android.content.Context;
import android.content.SharedPreferences;

import com.talletia.statistics.sdk.Log;
import com.talletia.statistics.sdk.comm.ConstantDefine;
import com.talletia.statistics.sdk.offline.Payload;
import com.talletia.statistics.sdk.util.Constants;
import com.talletia.statistics.sdk.util.Util;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存启动和事件记录: 每种记录一条, 以类型为键, 内容为 JSON
 */
public class MetricModule {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void increaseLaunchInfo(Map<String, String> data, ConstantDefine.RecordType type) {
        save(type.getTypeValue(), newPayload(data, type));
    }

    /**
     * Appends the tags as one inner array to the Events array already stored under the type key,
     * then rewrites the whole record; for example, two calls give Events [[a,b],[c,d]]. The method
     * is synchronized on the class, so concurrent calls each read the other's appended event.
     */
    public static synchronized void onEventInfo(Map<String, String> data, ConstantDefine.RecordType type, String... tags) {
        Payload payload = newPayload(data, type);
        JSONArray events = new JSONArray();
        try {
            String old = getPrefs().getString(type.getTypeValue(), null);
            if (old != null) {
                events = new JSONObject(old).optJSONArray("Events");
            }
        } catch (JSONException e) {
            Log.e("bad event record", e);
        }
        JSONArray event = new JSONArray();
        for (String tag : tags) {
            event.put(tag);
        }
        events.put(event);
        payload.putEventArray(events);
        save(type.getTypeValue(), payload);
    }

    public static Payload newPayload(Map<String, String> data, ConstantDefine.RecordType type) {
        Payload payload = new Payload() {
        };
        try {
            payload.setString(type.getTypeValue(), Constants.TYPE);
            payload.setString(Util.offsetTime(), Constants.TIME);
            payload.setDeviceInfo();
            payload.setVersionInfo();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                payload.setString(entry.getValue(), entry.getKey());
            }
        } catch (JSONException e) {
            Log.e("bad record", e);
        }
        return payload;
    }

    public static synchronized void save(String key, Payload payload) {
        // commit writes synchronously, so the record is on disk when save returns.
        getPrefs().edit().putString(key, payload.getAsJSON()).commit();
    }
}
