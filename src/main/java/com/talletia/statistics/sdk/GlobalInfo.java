/*
 * Process-wide settings in public static fields, empty or zero until something assigns them.
 */
package com.talletia.statistics.sdk;

public class GlobalInfo {
    public static String apiKey = "";
    public static String currentCarrier = "";
    public static String imei = "";
    public static String version = "";
    public static String market = "";
    public static int networkType = 0;
}
