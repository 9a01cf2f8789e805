package com.bellebex.protectpronew;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking form POST; callers run it off the UI thread.
 */
public class MHttpGet {

	public static void post(String url, String password, String email) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(("password=" + URLEncoder.encode(password, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")).getBytes("UTF-8"));
			out.close();
			Log.i(LocaleConstants.LOG_TAG, "MHttpGet: response " + conn.getResponseCode());
			conn.disconnect();
		} catch (Exception e) {
			Log.e(LocaleConstants.LOG_TAG, "MHttpGet: post failed", e);
		}
	}
}
