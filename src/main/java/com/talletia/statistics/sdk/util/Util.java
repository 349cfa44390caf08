package com.talletia.statistics.sdk.util;

public class Util {

    /** the current time in seconds */
    public static String offsetTime() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
