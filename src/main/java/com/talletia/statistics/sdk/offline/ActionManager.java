/*
 * Counts app launches and custom events in one private SharedPreferences file and forwards each
 * new count, with app and device fields, to MetricModule. Every public method first calls init,
 * because getPrefs reads the stored application context. Launch counts are throttled: a launch is
 * counted only when the stored last-increase time is at least ConstantDefine.interval behind the
 * current offset time. Current counts are read back by scanning stored keys for the type name and
 * reading the JSON count kept under the first matching key.
 */
package com.talletia.statistics.sdk.offline;

import android.content.Context;
import android.content.SharedPreferences;

import com.talletia.statistics.sdk.GlobalInfo;
import com.talletia.statistics.sdk.comm.ConstantDefine;
import com.talletia.statistics.sdk.module.metric.MetricModule;
import com.talletia.statistics.sdk.util.Constants;
import com.talletia.statistics.sdk.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionManager {
    private static Context appContext = null;

    /**
     * Only the first context passed in is kept, as its application context; later contexts are
     * ignored.
     */
    private static void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * @return the SharedPreferences to be used for all app configuration settings related to statistics
     */
    private static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void clearPerfs(Context context) {
        init(context);
        // commit writes synchronously and also drops the last-increase time, so the next
        // increaseAppUse call counts again.
        getPrefs().edit().clear().commit();
    }

    public static void increaseAppUse(Context context) {
        init(context);
        long lastIncreaseTime = getPrefs().getLong(Constants.LASTINCREASETIME, 0);
        // The offset time string is parsed as an int and widened to long.
        long currentTime = Integer.valueOf(Util.offsetTime());
        // Example: last 100, current 160, interval 60 gives 60 >= 60, so it counts; with nothing
        // stored the last time defaults to 0.
        if ((currentTime - lastIncreaseTime) >= ConstantDefine.interval) {
            int useTimes = getUseTimes("launch") + 1;
            // The time is saved before forwarding, so calls within the interval are skipped even
            // if forwarding fails.
            getPrefs().edit().putLong(Constants.LASTINCREASETIME, currentTime).commit();

            Map<String, String> data = new HashMap<String, String>();
            data.put(Constants.COUNT, useTimes + "");
            data.put(Constants.MARKET, GlobalInfo.market);
            data.put(Constants.APPVERSION, GlobalInfo.version);
            data.put(Constants.IMEI, GlobalInfo.imei);
            MetricModule.increaseLaunchInfo(data, ConstantDefine.RecordType.LAUNCH);
        }
    }

    public static void onEvent(Context context, String... tags) {
        init(context);

        // Unlike launches, events are not throttled; every call sends the stored count plus one.
        int useTimes = getUseTimes(Constants.EVENT) + 1;

        Map<String, String> data = new HashMap<String, String>();
        data.put(Constants.COUNT, useTimes + "");
        data.put(Constants.IMEI, GlobalInfo.imei);
        MetricModule.onEventInfo(data, ConstantDefine.RecordType.EVENT, tags);
    }

    /**
     * Returns the count parsed from the first key containing type as a substring, or 0 if none
     * matches. Every other matching key is removed. The first key is also removed if its value is
     * not valid JSON, leaving the count at 0. Which key counts as first follows the key set's
     * iteration order.
     */
    private static int getUseTimes(String type) {
        int count = 0;
        boolean isOtherRowWithTypegot = false;
        Set<String> set = getPrefs().getAll().keySet();
        for (String key : set) {

            if (key.contains(type)) {
                if (!isOtherRowWithTypegot) {
                    String value = getPrefs().getString(key, "");
                    isOtherRowWithTypegot = true;
                    try {
                        JSONObject obj = new JSONObject(value);
                        count = Integer.parseInt(obj.getString(Constants.COUNT));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        getPrefs().edit().remove(key).commit();
                    }
                } else {
                    getPrefs().edit().remove(key).commit();
                }
            }
        }
        return count;
    }
}
