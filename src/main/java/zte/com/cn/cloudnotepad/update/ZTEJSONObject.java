/*
 * Builds a JSON object describing an app. The constructors seed defaults: GENERIC for operator,
 * country and device and V0.0.0 as version name (all through AppDescriptionKey), version code 0,
 * and the device's current language code under client_locale. parseAppDescription then overwrites
 * entries from an underscore-separated description and from explicit version values. The put
 * helpers print any JSONException instead of throwing it, so callers never handle it.
 */
package zte.com.cn.cloudnotepad.update;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ZTEJSONObject extends JSONObject {
    public static final String JSON_KEY_CLIENT_LOCAL = "client_locale";
    public static final String JSON_KEY_FROM = "from";
    public static final String JSON_KEY_VERSION_CODE = "versionCode";
    private final String GENERIC = "GENERIC";
    private final String DEFAULT_VERSION_NAME = "V0.0.0";
    private final int DEFAULT_VERSION_CODE = 0;

    public ZTEJSONObject() {
        super();
        AppDescriptionKey.OPERATOR.put2JSONObject(this, GENERIC);
        AppDescriptionKey.COUNTRY.put2JSONObject(this, GENERIC);
        AppDescriptionKey.DEVICE.put2JSONObject(this, GENERIC);
        AppDescriptionKey.VERSIONNAME.put2JSONObject(this, DEFAULT_VERSION_NAME);
        putInt(JSON_KEY_VERSION_CODE, DEFAULT_VERSION_CODE);
        putString(JSON_KEY_CLIENT_LOCAL, Locale.getDefault().getLanguage());
    }

    public ZTEJSONObject(String appName) {
        // Runs the no-argument constructor first so all defaults exist before the app name is
        // added.
        this();
        AppDescriptionKey.APPNAME.put2JSONObject(this, appName);
    }

    public void parseAppDescription(String description, String versionName,
            int versionCode) {
        // The prefix is stripped wherever it occurs, not only at the start, and the rest is split
        // on "_": "device|abc_country|xyz" yields "device|abc" and "country|xyz", so a value
        // cannot itself contain an underscore.
        String[] infos = description.replace("ZTE_", "").split("_");
        int customCount = 1;
        for (String info : infos) {
            customCount = parseOneInfo(customCount, info);
        }
        // A version code of zero or less leaves the default 0 in place.
        if (versionCode > 0) {
            putInt(JSON_KEY_VERSION_CODE, versionCode);
        }
        if(versionName != null) {
            putString("versionName", versionName);
        }
    }

    private int parseOneInfo(int customCount, String info) {
        String[] msg = info.split("\\|");
        // Each segment must hold a "|" followed by text, else msg[1] throws
        // ArrayIndexOutOfBoundsException out of parseAppDescription; the key is upper-cased, so
        // "device" matches DEVICE.
        String key = msg[0];
        String value = msg[1];

        try {
            AppDescriptionKey appKey = AppDescriptionKey.valueOf(key
                    .toUpperCase());
            appKey.put2JSONObject(this, value);

        } catch (IllegalArgumentException e) {
            // unknown keys are ignored
        }
        return customCount;
    }

    protected void putCustomValue(int customCount, String key, String value) {
        String customKey = "customName" + customCount;
        String customValue = "customValue" + customCount;
        putString(customKey, key);
        putString(customValue, value);
    }

    public void putString(String key, String value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putInt(String key, int value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing when getString fails, for example when the key is absent.
     */
    public String getStringIgnoreException(String key) {
        String value = null;
        try {
            value = getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

}
