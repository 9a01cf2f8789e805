// Stand-in for the Flurry analytics SDK, which no registry serves: analytics is a remote service
// and is not rebuilt here; the calls only write to android.util.Log (when logging is on) and send nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static boolean logEnabled;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setLogEvents(boolean enabled) {
		log("log events " + enabled);
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		log("capture uncaught exceptions " + capture);
	}

	public static void onStartSession(Context context, String apiKey) {
		log("session start " + context);
	}

	public static void onEndSession(Context context) {
		log("session end " + context);
	}

	public static void logEvent(String event) {
		log("event " + event);
	}

	private static void log(String msg) {
		if (logEnabled) {
			Log.d(TAG, msg);
		}
	}
}
