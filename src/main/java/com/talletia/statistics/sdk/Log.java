/*
 * Logs errors under one fixed tag. When the first extra argument is a Throwable, it is passed on
 * so the stack trace is logged.
 */
package com.talletia.statistics.sdk;

public class Log {
    private static final String TAG = "ZTEStatistics";

    public static void e(String msg, Object... args) {
        if (args.length > 0 && args[0] instanceof Throwable) {
            android.util.Log.e(TAG, msg, (Throwable) args[0]);
        } else {
            android.util.Log.e(TAG, msg);
        }
    }
}
