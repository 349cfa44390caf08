package com.talletia.feedback.sdk;

import android.util.Log;

public class LogHelper {
	 private static final String TAG = "FeedbackSDK";

		public LogHelper() {
		 }
		 
		 public static void i(String mengs) {
			 Log.i(TAG,mengs);
		 }
		 public static void e(String mengs) {
			 Log.e(TAG,mengs);
		 }
		 
		 public static void i(String msg, Exception e) {
				Log.e(TAG,msg+", "+e+", "+e.getMessage());
		 }
}
