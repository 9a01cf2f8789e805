/*
 * Holds one app's package name, id, display title and saved icon path, as rebuilt from rows of the
 * apps table; only the title and icon path can change after construction. getTitle logs a warning
 * and returns "Uninitialized" when no title was set.
 */
package com.jaldaro.appprotector;

import android.content.pm.PackageManager;
import android.util.Log;

public class App {
	private static final String TAG = "App";
	String mName;
	String mPackage;
	private int mId;
	private String mIconLocation;

	public App(String packageName, int id) {
		mPackage = packageName;
		mId = id;
	}
	
	
	
	public App(String packageName, PackageManager pManager, int id) {
		this(packageName, id);		
	}

	public String getPackageName() {
		return mPackage;
	}
	
	
	public void setTitle(String title) {
		mName = title;
	}

	public String getTitle() {
		if (mName == null) {
			Log.w(TAG, "Uninitialized package title");
			return "Uninitialized";
		} else {
			return mName;
		}
	}

	
	
	public Boolean getLocked() {
		return null;
	}

	public int getId() {
		return mId;
	}

	public String getIconLocation() {
		return mIconLocation;
	}

	public void setIconLocation(String iconLocation) {
		this.mIconLocation = iconLocation;
	}	

	
}
