/*
 * Keeps process-wide state: the Application instance, the settings, and in-memory caches of
 * launchable apps and of the profile DB, all backed by one shared DBHelper. The app list is
 * written into the database from the launcher query only once, then always read back from the
 * database, and the profile DB is built only after that list exists. InitializeTask does these
 * loads, plus locking this package's own activities, on a background thread and then tells a
 * listener. Accessors load on the calling thread if they run first. Package changes and clearCache
 * drop both caches and the initialized flag, so the next access reloads.
 */
package com.jaldaro.appprotector;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.bellebex.protectpronew.Setting;
import com.crashlytics.android.Crashlytics;

import group.pals.android.lib.ui.lockpattern.prefs.DisplayPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobalState extends Application {

	private static final String TAG = "GlobalState";
	
	/**
	 * Set in onCreate, and getHelper and initialize use it, so neither may run before onCreate;
	 * synchronizing on a null reference throws NullPointerException.
	 */
	public static GlobalState STATE;
	public static boolean ENABLED;
	public static Setting SETTINGS;
	public static boolean AUTHENTICATING;
	
	
	/**
	 * Becomes true only in the init task's onPostExecute; it goes back to false whenever the
	 * caches are dropped.
	 */
	private boolean mInitialized;
	private ArrayList<App> INSTALLED_APPS;
	private ProfileDB PROFILE_DB;
	/**
	 * Static and opened once per process by getHelper; nothing here closes it, so every caller
	 * shares the same open helper.
	 */
	private static DBHelper DB;
	
	/**
	 * Opens one shared DBHelper per process on first use, with the context of that first call.
	 * Synchronized on the Application, as the app list and profile DB loads are, so the init
	 * task's background thread and the UI thread cannot each open their own, and a first open
	 * (which loads the app list) cannot wait on a load that waits on it.
	 */
	public static DBHelper getHelper(Context context) {
		synchronized (STATE) {
			if ( DB == null ) {
				Log.v(TAG, "Opening new DBHELPER from "+context);
				DB = new DBHelper(context);
				DB.open();
			}
			return DB;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Crashlytics.start(getBaseContext());
		mInitialized = false;
		STATE = this;
		SETTINGS = new Setting(this);
		// Copies the stored stealth-mode setting into the lock pattern library's display prefs on
		// every process start.
		DisplayPrefs.setStealthMode(this, SETTINGS.isStealthModeSet());
	}
	
	/**
	 * Falls back to a synchronous load on the calling thread when the init task has not finished
	 * or the cache was cleared; a call that comes while the task loads waits for it. The app list
	 * is loaded before ProfileManager is built.
	 */
	public synchronized ProfileDB getProfileDB() {
		if ( PROFILE_DB == null ) {
			Log.w(TAG, "Profile db queried before load finished - loading on the UI thread");
			Crashlytics.log("Profile db queried before load finished - loading on the UI thread");
			getInstalledApps();
			PROFILE_DB = new ProfileManager(this,DB);
		}
		return PROFILE_DB;
	}
	
	/**
	 * Lazily loads the list and hands the same list instance to every caller until a cache reset
	 * sets it back to null.
	 */
	public synchronized ArrayList<App> getInstalledApps() {
		if ( INSTALLED_APPS == null ) {
			Log.w(TAG,"Installed apps queried before load finished - loadin on the UI thread");
			Crashlytics.log("Installed apps queried before load finished - loading on the UI thread");
			loadInstalledApps();
		}
		return INSTALLED_APPS;
	}
	/**
	 * Does nothing once the list is loaded. When the DB reports apps not yet added, it adds one
	 * App for each launcher activity of another package. Either way the list is then read from the
	 * DB, so App ids come from there.
	 */
	public synchronized void loadInstalledApps() {
		if ( INSTALLED_APPS == null ) {
			DBHelper db = getHelper(this);
			if ( !db.checkAppsAdded() ) {
				Log.v(TAG,"Installed apps not added to DB yet, load from OS");
				final String myPackage = getPackageName();
				INSTALLED_APPS = new ArrayList<App>();
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);        
		        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities( mainIntent, 0);
		        for ( ResolveInfo ri : pkgAppsList ) {
		        	// This package is left out, so it never appears among the apps to protect.
		        	if ( !ri.activityInfo.packageName.equals(myPackage) ) {
		        		App app = new App(ri.activityInfo.packageName, getPackageManager(), 0);
		        		String title = getAppTitle(ri.activityInfo,getPackageManager());
		        		// A null title means no label could be resolved; the App then keeps
		        		// whatever title its constructor gave it.
		        		if ( title != null )
		        			app.setTitle(title);

		        		db.addApp(app);
		        	}
		        }
			}
			Log.v(TAG,"Reading installed apps from DB");
			INSTALLED_APPS = db.getApps(this);
		}
	}
	/**
	 * Uses the activity's own label when it has a label resource, and falls back to the
	 * application label only when it has none. If the activity label lookup fails, it returns null
	 * without trying the application label, and any NameNotFoundException also yields null.
	 */
	private static String getAppTitle(ActivityInfo activityInfo, PackageManager pManager) {
		try {
			ComponentName activity  = new ComponentName(activityInfo.packageName, activityInfo.name);
			Resources resources = pManager.getResourcesForActivity(activity);
			if ( activityInfo.labelRes != 0 ) {
				try {
					return resources.getString( activityInfo.labelRes);
				} catch (Resources.NotFoundException re) {
					re.printStackTrace();
				}
			} else {
				Resources resources1 = pManager.getResourcesForApplication(activityInfo.packageName);
				if ( activityInfo.applicationInfo.labelRes != 0 ) {
					try {
						return resources1.getString(activityInfo.applicationInfo.labelRes);
					} catch (Resources.NotFoundException re) {
						re.printStackTrace();
					}
				}
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Matched with find, so a name that contains any of these package prefixes anywhere, or the
	 * lock pattern activity's name, is kept out of the locked set.
	 */
	private static final String LOCKSCREEN_ACTIVITIES_PATTERN = "(com\\.jaldaro\\.appprotector\\.locks)|(com\\.jaldaro\\.appprotector\\.recovery)|(com\\.bellebex\\.protectpronew)|group\\.pals\\.android\\.lib\\.ui\\.lockpattern\\.LockPatternActivity";
	/**
	 * The scan is keyed on versionCode: a new version runs it again, and the same version skips
	 * it. If this package's info cannot be read, nothing is locked. The db argument is not read.
	 */
	public void loadMyActivitiesToLock(ProfileDB db) {
		final String myPackage = getPackageName();
		int version = 0;
		try {
			final PackageInfo pInfo = getPackageManager().getPackageInfo(myPackage, 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,"My package not found");
			e.printStackTrace();
			return;
		}
		
		DBHelper dbHelper = getHelper(this);
		
		if ( !dbHelper.checkLockedMyActivitiesForVersion(version) ) {
			// need to load + lock
			Log.i(TAG,"My activities not locked, locking them now");
			final ArrayList<String> activities = Util.loadActivitiesForPackage(myPackage,getPackageManager());
			Log.v(TAG,"All my activities: "+Arrays.toString(activities.toArray()));
			final Iterator<String> iterator = activities.iterator();
			final Pattern lockscreenActivityNamePattern = Pattern.compile(LOCKSCREEN_ACTIVITIES_PATTERN );
			while ( iterator.hasNext() ) {
				final String activity = iterator.next();
				final Matcher matcher = lockscreenActivityNamePattern.matcher(activity);
				if ( matcher.find() ) {
					// Removal goes through the iterator, because removing from the list while
					// looping over it would throw ConcurrentModificationException.
					iterator.remove();
				}
			}
			Log.v(TAG, "To lock activities: "+Arrays.toString(activities.toArray()));
			// Stores the filtered names together with the version, so the check above passes on
			// later starts of the same version.
			dbHelper.setGlobalLockedActivities(activities,version);
		} else {
			Log.i(TAG,"My activities already locked for version " + version + ", no need to reload them");
		}
		
	}
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread, so the flag and
	 * the listener callback only ever run on the UI thread.
	 */
	private class InitializeTask extends AsyncTask<Void, Void, Void> {
		private OnInitializeListener mListener;
		public InitializeTask(OnInitializeListener listener) {
			mListener = listener;
		}
		@Override
		protected Void doInBackground(Void... params) {
			final DBHelper db = getHelper(GlobalState.this);
			// A UI-thread getProfileDB may have loaded both meanwhile: its ProfileManager is kept.
			synchronized (GlobalState.this) {
				loadInstalledApps();
				if ( PROFILE_DB == null )
					PROFILE_DB = new ProfileManager(GlobalState.this,db);
			}
			// Runs outside the lock; it only uses the DB helper, not the two caches.
			loadMyActivitiesToLock(PROFILE_DB);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mInitialized = true;
			mListener.onInitializeDone();
		}
		
	}
	
	interface OnInitializeListener {
		public void onInitializeDone();
	}
	
	public boolean initialized() {
		return mInitialized;
	}
	/**
	 * Each call starts a new task on STATE, so two calls run the loads twice. The second pass
	 * finds the caches filled and only reruns the version check.
	 */
	public static void initialize(	OnInitializeListener listener) {
		STATE.new InitializeTask(listener).execute();
		
	}
	/**
	 * Linear search by DB id over the cached list, loading it first if needed. It returns null,
	 * with a warning, when no app has that id.
	 */
	public App findApp(int appId) {
		if ( INSTALLED_APPS == null ) {
			getInstalledApps();
		}
		App app = null;
		for ( int i = 0; i < INSTALLED_APPS.size(); i++ ) {
			if ( INSTALLED_APPS.get(i).getId() == appId ) {
				app = INSTALLED_APPS.get(i);
				break;
			}
		}
		
		if ( app == null ) {
			Log.w(TAG,"App "+appId+" not found in installed apps");
		}
		return app;
		
	}
	
	/**
	 * Deletes every row for the package, then adds one App for each of its launcher activities. A
	 * package with no launcher activity left therefore ends up with no rows at all.
	 */
	public void updatePackage(String pkg) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);        
        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities( mainIntent, 0);
        
        final DBHelper db = getHelper(this);
        db.removeAppByPackage(pkg);
        
        for ( ResolveInfo ri : pkgAppsList ) {
        	if ( ri.activityInfo.packageName.equals(pkg) ) {
        		Log.v(TAG, "Launcher activity found for package "+pkg+ri.activityInfo.name);
        		App app = new App(ri.activityInfo.packageName, getPackageManager(), 0);
        		final String title = getAppTitle(ri.activityInfo, getPackageManager());
        		if ( title != null )
    					app.setTitle(title);
        		db.addApp(app);
        	}
        }
        // Both caches are dropped because a cached ProfileManager was built from the old app list;
        // the next getInstalledApps or getProfileDB reloads them.
        if ( INSTALLED_APPS != null || PROFILE_DB != null ) {
        	Log.v(TAG,"Resetting installed apps and profiles in memory");
    		INSTALLED_APPS = null;
    		PROFILE_DB = null;
    		mInitialized = false;
    	}
	}
	
	/**
	 * Deletes the package's rows and drops the caches the same way updatePackage does, without
	 * querying the launcher. The logged count stays 0.
	 */
	public void deletePackageFromDB(String pkg) {
		Log.v(TAG,"deletePackage trying to delete "+pkg);
		int deleted = 0;
		final DBHelper db = getHelper(this);
		db.removeAppByPackage(pkg);
		if ( INSTALLED_APPS != null || PROFILE_DB != null ) {
        	Log.v(TAG,"Resetting installed apps and profiles in memory");
    		INSTALLED_APPS = null;
    		PROFILE_DB = null;
    		mInitialized = false;
    	}
		Log.v(TAG,"deletePackage deleted " + deleted);
	}
	
	/**
	 * The DBHelper stays open; only the in-memory caches and the flag are reset, so the next
	 * access reloads from the database.
	 */
	public void clearCache() {
		INSTALLED_APPS = null;
		PROFILE_DB = null;
		mInitialized = false;
	}
	
	
}
