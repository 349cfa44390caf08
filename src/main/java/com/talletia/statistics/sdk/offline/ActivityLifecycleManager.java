/*
 * Counts app launches and events from values kept in the app's private SharedPreferences, and
 * hands each new count, along with fields from GlobalInfo, to MetricModule. Both public methods
 * call init first, which caches the application context that getPrefs needs. They then read the
 * stored count through getUseTimes and add one. Launches are throttled, so one is counted only
 * when at least ConstantDefine.interval has passed since the last saved time.
 */
package com.talletia.statistics.sdk.offline;

import android.content.Context;
import android.content.SharedPreferences;

import com.talletia.statistics.sdk.GlobalInfo;
import com.talletia.statistics.sdk.comm.ConstantDefine;
import com.talletia.statistics.sdk.module.metric.MetricModule;
import com.talletia.statistics.sdk.util.Constants;
import com.talletia.statistics.sdk.util.DesUtils;
import com.talletia.statistics.sdk.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** 记录应用启动次数和事件次数
 */
public class ActivityLifecycleManager {
    /**
     * Set once by the first init call and shared by every later call, so getPrefs must never run
     * before init.
     */
    private static Context appContext = null;
    
    private static void init(Context context) {
        if (null == appContext) {
            appContext = context.getApplicationContext();
        }
    }
    
    private static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
    }
    
    public static void increaseAppUse(Context context) {
        init(context);
        long lastIncreaseTime = getPrefs().getLong(Constants.LASTINCREASETIME, 0);
        long currentTime = Integer.valueOf(Util.offsetTime());
        // A call inside the interval returns before anything is counted or saved. For example,
        // with a last time of 1000, a current time of 1020 and an interval of 30, the gap is 20,
        // so the call is skipped.
        if (currentTime  - lastIncreaseTime < ConstantDefine.interval) {
            return;
        }
        int launchTime = 1 + getUseTimes("launch");
        // The new time is saved before reporting, so the next call within the interval is
        // throttled.
        getPrefs().edit().putLong(Constants.LASTINCREASETIME, currentTime).commit();
        Map<String, String> data = new HashMap<String, String>();
        data.put(Constants.COUNT, "" + launchTime);
        data.put(Constants.MARKET, GlobalInfo.market);
        data.put(Constants.APPVERSION, GlobalInfo.version);
        data.put(Constants.IMEI, GlobalInfo.imei);
        MetricModule.increaseLaunchInfo(data, ConstantDefine.RecordType.LAUNCH);
    }
    
    public static void onEvent(Context context, String... tags) {
        init(context);
        int eventTimes = 1 + getUseTimes(Constants.EVENT);
        Map<String, String> data = new HashMap<String, String>();
        data.put(Constants.COUNT, "" + eventTimes);
        data.put(Constants.IMEI, GlobalInfo.imei);
        MetricModule.onEventInfo(data, ConstantDefine.RecordType.EVENT, tags);
    }
    
    /**
     * Any preference key that contains key as a substring matches. Only the first match in
     * iteration order is read, and every later match is removed. Returns 0 when no key matches.
     */
    private static int getUseTimes(String key) {
        Set<String> prefKeys = getPrefs().getAll().keySet();
        int useTimes = 0;
        boolean hasUseInfo = false;
        
        for (String keyStr : prefKeys) {
            if (keyStr.contains(key)) {
                if (!hasUseInfo) {
                    hasUseInfo = true;
                    String useInfo = getPrefs().getString(keyStr, "");
                    DesUtils des = new DesUtils("ZTE");
                    try {
                        useInfo = des.decrypt(useInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        //if data is invalid, count stays 0 and the entry is removed
                        useTimes = Integer.parseInt(new JSONObject(useInfo).getString(Constants.COUNT));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        getPrefs().edit().remove(keyStr).commit();
                    }
                } else {
                    getPrefs().edit().remove(keyStr).commit();
                }
            }
        }
        
        return useTimes;
    }
}
