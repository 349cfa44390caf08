/*
 * Turns integer network type codes into readable names and holds the string constants used as
 * preference keys and as field names for statistics data. The lookup method is the only logic, and
 * the rest are fixed strings.
 */
package com.talletia.statistics.sdk.util;

public class Constants {
    /**
     * The array index is the network type code, so the order of entries must match those codes;
     * entry 0, "UNKNOWN", doubles as the fallback.
     */
    private static final String[] networkTypeLookup = { "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A",
            "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP" };

    /**
     * @param networkTypeAsInt
     *            The int value that represents a network type, as given by
     *            TelephonyManager.NETWORK_TYPE_*
     * @return The name of the network type, without the "NETWORK_TYPE_" prefix.
     *         ie, an argument of 1 will return "GPRS"
     */
    public static String networkTypeAsString(int networkTypeAsInt) {
        try {
            // A code of 13 returns "LTE" and a code of 15 returns "HSPAP".
            return networkTypeLookup[networkTypeAsInt];
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any negative code or any code above 15 lands here and yields "UNKNOWN" instead of
            // throwing.
            return networkTypeLookup[0];
        }
    }

    /** Keys in the Preferences System **/
    public static final String PREF_NAME = "STATISTICS";
    public static final String PREF_KEY_USER_ENTERED_EMAIL = "userEnteredEmail";
    public static final String PREF_KEY_USER_ENTERED_PHONE = "userEnteredPhone";
    public static final String PREF_KEY_CURRENTAPP_USES = "uses";
    public static final String PREF_KEY_APP_VERSION_CODE = "app_version_code";

    // feature toggles
    public static final String PREF_KEY_APP_CONFIG_PREFIX = "appConfiguration.";
    /**
     * All three toggle keys share the prefix, so this one becomes
     * "appConfiguration.event_enabled".
     */
    public static final String PREF_KEY_APP_EVENT_ENABLED = PREF_KEY_APP_CONFIG_PREFIX + "event_enabled";
    public static final String PREF_KEY_APP_METRICS_ENABLED = PREF_KEY_APP_CONFIG_PREFIX + "metrics_enabled";
    public static final String PREF_KEY_APP_EXCEPTION_ENABLED = PREF_KEY_APP_CONFIG_PREFIX + "exception_enabled";

    public static final String ACTIVATION="activation";
    public static final String TIME="time";
    public static final String DATAS="datas";
    public static final String COUNT="count";
    public static final String EVENT="event";
    public static final String EVENTS="events";
    public static final String TYPE="type";
    public static final String PROP="prop";
    public static final String VALUE="value";
    public static final String TIMES="times";
    public static final String APPID="appid";
    /**
     * The constant named IMEI holds the key "did", not "imei".
     */
    public static final String IMEI="did";
    public static final String APPUID="appuid";
    public static final String APPVERSION="app_version";
    public static final String LASTINCREASETIME="ITL";
    public static final String MARKET="market";
    public static final String ZTEMARKET="marketinfo";
    public static final String SEMICOLON=";";

}
