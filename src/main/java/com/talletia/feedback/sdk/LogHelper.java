/*
 * Static wrappers over android.util.Log with one fixed tag; the two-argument i logs at error
 * level.
 */
package com.talletia.feedback.sdk;

import android.util.Log;

public class LogHelper {
	 private static final String TAG = "FeedbackSDK";

		public LogHelper() {
		 }
		 
		 public static void i(String msg) {
			 Log.i(TAG,msg);
		 }
		 public static void e(String msg) {
			 Log.e(TAG,msg);
		 }
		 
		 public static void i(String msg, Exception e) {
				Log.e(TAG,msg+", "+e+", "+e.getMessage());
		 }
}
