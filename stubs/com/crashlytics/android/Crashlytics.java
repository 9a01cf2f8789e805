// Stand-in for the Crashlytics crash-reporting SDK, which no registry serves: crash reporting is a
// remote service and is not rebuilt here; every call goes to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "start " + context.getPackageName());
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}

	public static void setInt(String key, int value) {
		Log.d(TAG, key + " = " + value);
	}
}
