/*
 * Stores the data for locking apps in SQLite: profiles with their locked apps, the list of apps,
 * locked activities per profile, and one global locked-activities list with its version code.
 * open() must run first, because the query and write methods use the database it opens. On the
 * first run, open() creates the Home and Work profiles, carries packages and the lock key over
 * from the older store, and then deletes that store. Profiles refer to apps by app_id, which
 * updateProfile stores as JSON arrays of ids. getProfiles and getLockedPkgsProfilesHash turn those
 * ids back into apps or package names.
 */
package com.jaldaro.appprotector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bellebex.protectpronew.Setting;
import com.jaldaro.appprotector.locks.LockScreen;
import com.crashlytics.android.Crashlytics;
import org.codehaus.jackson.map.ObjectMapper;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "app_protector_profiles";
	/**
	 * Raising this runs onUpgrade, whose branches test oldVersion against 1 and 3; a new install
	 * gets the version 3 schema straight from the CREATE strings.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String TAG = "DBHelper";
	private static final String PROFILES_TABLE_NAME = "profiles";
	private static final String KEY_PROFILE_ID = "profile_id";
	private static final String KEY_PROFILE_NAME = "profile_name";
	private static final String KEY_PROFILE_LOCKED_APPS = "locked_apps";
	private static final String KEY_APP_ID = "app_id";
	private static final String KEY_APP_PACKAGE = "package";
	private static final String KEY_APP_TITLE = "title";
	private static final String APPS_TABLE_NAME = "apps";
	private static final String OLD_DB_NAME = "process";
	/**
	 * This column is not in APPS_TABLE_CREATE; only onUpgrade refers to it.
	 */
	private static final String KEY_APP_ICON = "icon";
	private static final String KEY_APP_ICON_LOCATION = "icon_location";
	/**
	 * app_id is INTEGER PRIMARY KEY, so SQLite assigns it as the rowid when addApp inserts a row
	 * without it; profiles refer to apps by this id.
	 */
	private static final String APPS_TABLE_CREATE =
			"CREATE TABLE " + APPS_TABLE_NAME + " (" +
					KEY_APP_ID + " INTEGER PRIMARY KEY, " +
					KEY_APP_PACKAGE + " TEXT, " +	 			
					KEY_APP_TITLE + " TEXT, "+		 			
					KEY_APP_ICON_LOCATION	 + " TEXT);";

	private static final String KEY_ACTIVITIES_LOCKED = "locked_activities";
	private static final String ACTIVITIES_TABLE_NAME = "activities";	

	private static final String KEY_APP_VERSION_CODE = "global_app_version_code";
	private static final String GLOBAL_ACTIVITIES_TABLE_NAME = "global_locked_activities";
	/**
	 * Meant to hold a single row: setGlobalLockedActivities deletes every row before it inserts,
	 * and getGlobalLockedActivities reads only when exactly one row exists.
	 */
	private static final String GLOBAL_ACTIVITIES_TABLE_CREATE = 
			"CREATE TABLE " + GLOBAL_ACTIVITIES_TABLE_NAME +
			" (" + KEY_APP_VERSION_CODE + " INTEGER, " +
			KEY_ACTIVITIES_LOCKED + " TEXT);";

	/**
	 * Keyed by the pair (app_id, profile_id), so the replace in lockActivitiesForProfile, which
	 * always sets app_id to -1, keeps one row per profile.
	 */
	private static final String ACTIVITIES_TABLE_CREATE = 
			"CREATE TABLE " + ACTIVITIES_TABLE_NAME + 
			" (" + KEY_APP_ID + " INTEGER, " +
			KEY_PROFILE_ID + " INTEGER, " +
			KEY_ACTIVITIES_LOCKED + " TEXT, " +
			"PRIMARY KEY (" + KEY_APP_ID + ", " + KEY_PROFILE_ID + "));";

	/**
	 * locked_apps holds JSON text; the arrays of ids written by updateProfile are what getProfiles
	 * and getLockedPkgsProfilesHash read back.
	 */
	private static final String PROFILES_TABLE_CREATE = 
			"CREATE TABLE " + PROFILES_TABLE_NAME + 
			" (" + KEY_PROFILE_ID + " INTEGER PRIMARY KEY, " +
			KEY_PROFILE_NAME + " TEXT, " +
			KEY_PROFILE_LOCKED_APPS + " TEXT);";

	/**
	 * Set only by open(); methods that use it before open() has run throw NullPointerException.
	 */
	private SQLiteDatabase mDb;
	
	/**
	 * Packages for the Home and Work default profiles; open() copies them into the lists below and
	 * getApps matches app packages against those lists.
	 */
	String [] HOME_TO_LOCK_PACKAGES = {"com.google.android.email", "com.android.settings"};
	String [] WORK_TO_LOCK_PACKAGES = {"com.android.mms", "com.android.browser"};
	
	ArrayList<String> HOME_TO_LOCK = new ArrayList<String>();
	ArrayList<String> WORK_TO_LOCK = new ArrayList<String>();
	
	
	/**
	 * Packages read from the older store in open(); getApps adds apps with these packages to Home.
	 */
	private ArrayList<String> TO_MIGRATE = new ArrayList<String>();
	/**
	 * Static, so the flag set by open() on one instance is seen by getApps on any instance;
	 * getApps clears it at the end of each call, so only the first listing after setup fills the
	 * default profiles.
	 */
	private static boolean toAddAppsToDefaultProfiles = false;
	private Profile mHome;
	private Profile mWork; 
	// Global storage for the current application state
	private GlobalState mApplication = GlobalState.STATE;

	/**
	 * Nothing is opened yet; the file is created or upgraded on the first getWritableDatabase call
	 * in open().
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v(TAG, TAG + " onCreate");		
		
		db.execSQL(PROFILES_TABLE_CREATE);		
		db.execSQL(APPS_TABLE_CREATE);
		db.execSQL(ACTIVITIES_TABLE_CREATE);
		db.execSQL(GLOBAL_ACTIVITIES_TABLE_CREATE);

		// A new database also turns stealth mode off in the shared settings.
		GlobalState.SETTINGS.setStealthMode(false);
	}
	
	/**
	 * Input is pairs of digit characters, row then column. For example, "0012" gives the cells row
	 * 0 col 0 and row 1 col 2, each given to Cell.of row first. An odd-length string
	 * throws StringIndexOutOfBoundsException at charAt(i+1).
	 */
	private String decodeOldPattern(String patternOld) {
		Log.v(TAG, "patternOld " + patternOld); 
			List<LockPatternView.Cell> list = new ArrayList<LockPatternView.Cell>();
			for (int i = 0; i < patternOld.length(); i += 2) {
				char charRow = patternOld.charAt(i);
				char charCol = patternOld.charAt(i+1);
				int row = Character.getNumericValue(charRow); 
				int col = Character.getNumericValue(charCol);

				list.add(LockPatternView.Cell.of(row, col));
			}
			// open() stores the value patternToSha1 returns as the new lock key.
			return LockPatternUtils.patternToSha1(list);
	}	

	/**
	 * On the first run, which the DBInitialized setting detects, it creates Home and Work, gathers
	 * the packages to migrate, moves the old lock key over and loads the installed apps. It then
	 * deletes the old database and marks setup as done.
	 */
	public DBHelper open() throws SQLException {
		mDb = getWritableDatabase();
		if(!GlobalState.SETTINGS.getDBInitialized()) {
			// Id 0 is a placeholder; addProfile replaces it with the id SQLite assigns on insert.
			mHome = new Profile("Home", 0);
			mWork = new Profile("Work", 0);
			
			addProfile(mHome);
			addProfile(mWork);
			// Tells the next getApps call to fill these two profiles while it reads the apps
			// table.
			toAddAppsToDefaultProfiles = true;
			
			for(String p: HOME_TO_LOCK_PACKAGES)
				HOME_TO_LOCK.add(p);
			
			for(String p: WORK_TO_LOCK_PACKAGES)
				WORK_TO_LOCK.add(p);
			
			// The package list is read here, before the old database is deleted further down.
			com.bellebex.protectpronew.DBHelper oldDbHelper = new com.bellebex.protectpronew.DBHelper(mApplication);
			Log.i(TAG, "Old pkg list is " + oldDbHelper.getPkgList());
			for(String p : oldDbHelper.getPkgList()) {
				TO_MIGRATE.add(p);
				Log.i(TAG, "Adding " + p + " to migrate."); 
			}
			
			
			
			Setting settings = new Setting(mApplication);
			// A set pattern takes priority, so only one lock method is migrated; the password is
			// checked only when no pattern is set.
			if (settings.isPatternSet()) {
				Log.i(TAG, "Migrating pattern");
				settings.setLockKey(decodeOldPattern(settings.getPatternOld()));
				settings.setLockMethod(LockScreen.LockMethod.PATTERN);
				settings.setLockMethodMigrated(true);
			} else {
				String oldPass = settings.getPasswordNew();
				// The password is migrated only when it differs from this placeholder.
				// getPasswordNew must not return null here.
				if(!oldPass.equals(Setting.NULLPASSWORD)) {
					Log.i(TAG, "oldPass is set, migrating");
					settings.setLockKey(oldPass);
					settings.setLockMethod(LockScreen.LockMethod.PASSWORD);
					settings.setLockMethodMigrated(true);
				} else {
					Log.v(TAG, "old pass is not set, not migrating");
				}
			}
			
			mApplication.loadInstalledApps();
			// Deleted only after its package list and the old lock settings have been read above.
			mApplication.deleteDatabase(OLD_DB_NAME);
			// Set last, so if setup stops partway the next open() runs all of it again.
			GlobalState.SETTINGS.setDBInitialized(true);
		}
		
		return this;
	}



	/**
	 * Inserts the name and locked-app list, then reads the new row back to give the Profile its
	 * id. The column gets whatever Jackson writes for the list of App objects; updateProfile later
	 * rewrites it as a JSON array of ids.
	 */
	public synchronized void addProfile(Profile profile) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_PROFILE_NAME, profile.getName());
		ObjectMapper mapper = new ObjectMapper();		
		
		String lockedJson;
		
		
		ArrayList<App> lockedApps = profile.getLockedApps();
		// Serialized while holding the list's own lock, the same lock that updateProfile takes on
		// this list.
		synchronized(lockedApps) {
			try {
				lockedJson = mapper.writeValueAsString(profile.getLockedApps());
			} catch (Exception e) {
				Crashlytics.log("DBHelperException while serializing locked apps to JSON: " + e);
				// An empty string is stored on failure; getProfiles then fails to parse it and
				// adds no apps from it.
				lockedJson = "";
			}
		}
		cv.put(KEY_PROFILE_LOCKED_APPS, lockedJson);


		// The insert and the read-back run in one transaction, so the id is taken from the row
		// just inserted.
		mDb.beginTransaction();
		try {
			
			long rowId = mDb.insert(PROFILES_TABLE_NAME, null, cv);

			// In a table with an INTEGER PRIMARY KEY the rowid equals profile_id, so this query
			// finds the inserted row.
			int id = getProfileId(rowId);
			profile.setId(id);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}

	}


	/**
	 * Precondition: a row with this id exists, because the cursor is read without checking the
	 * result of moveToFirst.
	 */
	private int getProfileId(long rowId) {
		Cursor cur = mDb.query(PROFILES_TABLE_NAME, null, KEY_PROFILE_ID + "=" + rowId, null, null, null, null);
		cur.moveToFirst();
		int profileId = cur.getInt(cur.getColumnIndex(KEY_PROFILE_ID));
		cur.close();
		return profileId;
	}

	/**
	 * app_id is left out, so SQLite assigns the next rowid and the App's own id is not stored;
	 * calling this twice for the same package adds two rows.
	 */
	public synchronized void addApp(App app) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_APP_TITLE, app.getTitle());
		cv.put(KEY_APP_PACKAGE, app.getPackageName());		
		cv.put(KEY_APP_ICON_LOCATION, app.getIconLocation());
		mDb.beginTransaction();
		try {
			mDb.insert(APPS_TABLE_NAME, null, cv);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Lists every app row by title. For rows with no icon path, it saves the package's icon to a
	 * file and sets that path only on the returned App, not in the table. On the first call after
	 * setup it also adds matching apps to Home and Work.
	 */
	public synchronized ArrayList<App> getApps(Context context) {
		ArrayList<App> apps = new ArrayList<App>();		
		Cursor cur = mDb.query(APPS_TABLE_NAME, null, null, null, null, null, "title asc");
		cur.moveToFirst();
		int count = cur.getCount();
		Crashlytics.log("getApps cursor count " + count);
		Crashlytics.setInt("getAppsCoursorCount", count);
		int i = 0; // Stops iteration once the initial row count has been read
		// Moves back before the first row so that moveToNext in the loop starts at row 0 after the
		// moveToFirst above.
		cur.moveToPosition(-1);
		while(cur.moveToNext())
		{
			int id = cur.getInt(cur.getColumnIndex(KEY_APP_ID));
			String title = cur.getString(cur.getColumnIndex(KEY_APP_TITLE));
			String appPackage = cur.getString(cur.getColumnIndex(KEY_APP_PACKAGE));
			String iconLocation = cur.getString(cur.getColumnIndex(KEY_APP_ICON_LOCATION));

			App app = new App(appPackage, id);
			app.setTitle(title);

			if (iconLocation == null) {
				String location = Util.getIconLocationForAppId(app.getId(), GlobalState.STATE);
				// If saving fails, the App keeps a null icon path and the next listing tries
				// again.
				if(!Util.saveInputStreamToFile(Util.getDrawableInputStreamForPackage(GlobalState.STATE, app.getPackageName()), location))
					Log.w(TAG, "Save to file failed");
				else
					app.setIconLocation(location);
			} else {
				app.setIconLocation(iconLocation);
			}
			apps.add(app);	


			if(toAddAppsToDefaultProfiles) {
				Log.i(TAG, "Should I add " + app.getPackageName() + " " + app.getTitle() + "?");
				// Home takes both its default packages and the packages migrated from the older
				// store; Work takes only its defaults.
				if(mHome != null && (HOME_TO_LOCK.contains(app.getPackageName()) || TO_MIGRATE.contains(app.getPackageName()))) {
					Log.i(TAG, "Adding " + app.getPackageName() + " " + app.getTitle() + " to home");
					mHome.addApp(app);
					// Each match rewrites the whole profile row; for example, two Home matches
					// cause two updates of the Home row.
					updateProfile(mHome);
				}
				if(mWork != null && WORK_TO_LOCK.contains(app.getPackageName())) {
					mWork.addApp(app);
					updateProfile(mWork);
				}
			} else {
				Log.v(TAG, "toAddAppstoDefaultProfiles is false");
			}
			i++;
			if(i >= count) {
				break;
			}
		}
		cur.close();		
		// Cleared even when the table was empty.
		toAddAppsToDefaultProfiles = false;
		return apps;
	}

	/**
	 * Rebuilds each Profile from its stored ids through addAppById. When any id is rejected, the
	 * row is rewritten from the Profile's current locked apps so that the stored list matches.
	 */
	public synchronized ArrayList<Profile> getProfiles(GlobalState state) {
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		Cursor cur = mDb.query(PROFILES_TABLE_NAME, null, null, null, null, null, null);
		while (cur.moveToNext()) {
			int id = cur.getInt(cur.getColumnIndex(KEY_PROFILE_ID));
			String name = cur.getString(cur.getColumnIndex(KEY_PROFILE_NAME));
			String lockedAppsJson = cur.getString(cur.getColumnIndex(KEY_PROFILE_LOCKED_APPS));
			Profile profile = new Profile(name, id);	

			boolean toUpdate = false;
			try {		
				ObjectMapper mapper = new ObjectMapper();
				// Jackson reads small JSON numbers as Integer, so each element is cast to Integer.
				// Bad JSON or an element of another type ends parsing, and the ids read before
				// that point stay added.
				for (Iterator iterator = mapper.readValue(lockedAppsJson, ArrayList.class).iterator(); iterator.hasNext();) {
					Integer integer = (Integer) iterator.next();
					if (!profile.addAppById(integer)) {
						toUpdate = true;
					} 
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			if (toUpdate) {
				updateProfile(profile);	
			}

			profiles.add(profile);
		}
		cur.close();		

		return profiles;
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		if(oldVersion == 1) {
			GlobalState.SETTINGS.setDBInitialized(true);
		}
		
		if (oldVersion < 3) {
			ContentValues cv = new ContentValues();
			cv.put(KEY_APP_ICON, "");
			db.update(APPS_TABLE_NAME, cv, null, null);
			String upgradeQuery = "ALTER TABLE " + APPS_TABLE_NAME
					+ " ADD COLUMN " + KEY_APP_ICON_LOCATION + " TEXT";
			db.execSQL(upgradeQuery);
		}
	}


	public synchronized boolean checkAppsAdded() {
		Cursor cur = mDb.query(APPS_TABLE_NAME, null, null, null, null, null, null);
		boolean hasApps = cur.getCount() != 0;
		cur.close();
		return hasApps;
	}


	/**
	 * Rewrites the name and the ids of the locked apps for the row with this profile's id; if no
	 * row has that id, no row changes.
	 */
	public synchronized void updateProfile(Profile profile) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_PROFILE_NAME, profile.getName());
		JSONArray array = new JSONArray();	



		ArrayList<App> lockedApps = profile.getLockedApps();
		synchronized(lockedApps) {
			for (App app : profile.getLockedApps()) {
				array.put(app.getId());
			}
		}

		cv.put(KEY_PROFILE_LOCKED_APPS, array.toString());
		mDb.update(PROFILES_TABLE_NAME, cv, KEY_PROFILE_ID + "=" + profile.getId(), null);
	}

	/**
	 * Maps each profile id to the package names of its locked apps, resolving ids through a first
	 * pass over the apps table. For example, "[3,7]" with app 3 present and app 7 deleted gives
	 * app 3's package followed by null.
	 */
	public synchronized HashMap<Integer, ArrayList<String>> getLockedPkgsProfilesHash() {
		Cursor cur = mDb.query(APPS_TABLE_NAME, new String[] { KEY_APP_ID, KEY_APP_PACKAGE }, null, null, null, null, null);
		HashMap<Integer, String> appIdToPackage = new HashMap<Integer, String>();
		while(cur.moveToNext()) {
			int id = cur.getInt(cur.getColumnIndex(KEY_APP_ID));
			String packageName = cur.getString(cur.getColumnIndex(KEY_APP_PACKAGE));
			appIdToPackage.put(id,  packageName); 
		}
		cur.close();


		cur = mDb.query(PROFILES_TABLE_NAME, new String[] {KEY_PROFILE_ID, KEY_PROFILE_LOCKED_APPS}, null, null, null, null, null);
		HashMap<Integer, ArrayList<String>> profilesToLockedPackages = new HashMap<Integer, ArrayList<String>>();
		while (cur.moveToNext()) {
			int id = cur.getInt(cur.getColumnIndex(KEY_PROFILE_ID));
			ArrayList<String> lockedPackages = new ArrayList<String>();

			String lockedAppsJson = cur.getString(cur.getColumnIndex(KEY_PROFILE_LOCKED_APPS));
			try {
				JSONArray array = new JSONArray(lockedAppsJson);
				for (int i = 0; i < array.length(); i++) {
					// Elements must be JSON integers; a string element throws ClassCastException,
					// which the JSONException handler below does not catch.
					int appId = (Integer) array.get(i);
					lockedPackages.add(appIdToPackage.get(Integer.valueOf(appId)));

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}



			profilesToLockedPackages.put(id, lockedPackages);
		}
		cur.close();		

		return profilesToLockedPackages;

	}

	/**
	 * Deletes only the profiles row; this profile's rows in the activities table stay.
	 */
	public synchronized void removeProfile(Profile profile) {
		mDb.delete(PROFILES_TABLE_NAME, KEY_PROFILE_ID + "=" + profile.getId(), null);
	}

	/**
	 * Merges the activity names from every activities row of a profile into one list per profile
	 * id; the current row's names come first, followed by those from earlier rows.
	 */
	public synchronized HashMap<Integer, ArrayList<String>> getLockedActivitiesProfilesHash() {
		Cursor cur = mDb.query(ACTIVITIES_TABLE_NAME, new String[] { KEY_PROFILE_ID, KEY_ACTIVITIES_LOCKED }, null, null, null, null, null);
		
		HashMap<Integer, ArrayList<String>> profilesToLockedActivities = new HashMap<Integer, ArrayList<String>>();
		while (cur.moveToNext()) {
			int id = cur.getInt(cur.getColumnIndex(KEY_PROFILE_ID));
			ArrayList<String> lockedActivities = new ArrayList<String>();

			String lockedActivitiesJSON = cur.getString(cur.getColumnIndex(KEY_ACTIVITIES_LOCKED));
			
			try {
				JSONArray array = new JSONArray(lockedActivitiesJSON);
				for (int i = 0; i < array.length(); i++) {
					String activity = (String) array.get(i);
					lockedActivities.add(activity);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<String> prevLockedActivities = profilesToLockedActivities.get(id);
			//Combine the locked activities for all packages for this profile
			if(prevLockedActivities != null)
				lockedActivities.addAll(prevLockedActivities);
			profilesToLockedActivities.put(id, lockedActivities);
		}
		cur.close();		

		return profilesToLockedActivities;
	}

	public ArrayList<String> getLockedActivitiesForPackage(String pkg) {
		return null;
	}

	
	/**
	 * If serialization fails, the locked_activities column is left out and the row is still
	 * inserted with NULL there. A later call for the same profile replaces its row.
	 */
	public synchronized void lockActivitiesForProfile(Profile profile, ArrayList<String> activities) {		
		ContentValues cv = new ContentValues();
		cv.put(KEY_PROFILE_ID, profile.getId());
		cv.put(KEY_APP_ID, -1);		
		ObjectMapper mapper = new ObjectMapper();
		
		try {
		cv.put(KEY_ACTIVITIES_LOCKED, mapper.writeValueAsString(activities));
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.log("lockActivitiesForProfile " + profile.getName() + " : " + Arrays.toString(activities.toArray()) + " exception while serializing locked activities");
		}
		mDb.replace(ACTIVITIES_TABLE_NAME, null, cv);
	}
	
	/**
	 * Keeps a single row: every row is deleted, then the new list is inserted with its version
	 * code. If serialization throws, that happens before the delete, so the old row stays.
	 */
	public synchronized void setGlobalLockedActivities(ArrayList<String> activities, int version) {
		ContentValues cv = new ContentValues();
		ObjectMapper mapper = new ObjectMapper();
		try {
			cv.put(KEY_APP_VERSION_CODE, version);	
			cv.put(KEY_ACTIVITIES_LOCKED, mapper.writeValueAsString(activities));
			mDb.delete(GLOBAL_ACTIVITIES_TABLE_NAME, null, null);
			mDb.insert(GLOBAL_ACTIVITIES_TABLE_NAME, null, cv);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.log("Global locked : " + Arrays.toString(activities.toArray()) + " exception while serializing locked activities");
		}
		
	}
	
	/**
	 * Returns an empty list when the table does not hold exactly one row. If parsing fails
	 * partway, the names read so far are returned.
	 */
	public synchronized ArrayList<String> getGlobalLockedActivities() {
		Cursor cur = mDb.query(GLOBAL_ACTIVITIES_TABLE_NAME, new String [] {KEY_ACTIVITIES_LOCKED}, null, null, null, null, null);
		String lockedActivitiesJSON;
		ArrayList<String> lockedActivities = new ArrayList<String>();
		if(cur.getCount() != 1) {
			Crashlytics.log("DBHelper getGlobalLockedActivites count problem " + cur.getCount() + " but expected 1");
			cur.close();
		}else {
			cur.moveToFirst();
			lockedActivitiesJSON = cur.getString(cur.getColumnIndex(KEY_ACTIVITIES_LOCKED));
			try {
				JSONArray array = new JSONArray(lockedActivitiesJSON);
				for (int i = 0; i < array.length(); i++) {
					String activity = (String) array.get(i);
					lockedActivities.add(activity);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cur.close();
			return lockedActivities;
		}
		return lockedActivities;		
	}
	
	//Return true if there is a single locked activities object that exists with this version code
	public synchronized boolean checkLockedMyActivitiesForVersion(int version) {
		Cursor cur = mDb.query(GLOBAL_ACTIVITIES_TABLE_NAME, new String [] {KEY_ACTIVITIES_LOCKED, KEY_APP_VERSION_CODE}, KEY_APP_VERSION_CODE+ "=" + version, null, null, null, null);
		
		// A count of 0 and a count above 1 both give false; only the case above 1 is logged.
		if(cur.getCount() == 0) {
			cur.close();
			return false;
		} else if (cur.getCount() == 1) {
			cur.close();
			return true;
		} else if (cur.getCount() > 1) {
			Crashlytics.log("DBHelper Unexpected state: count is more than 1");
			cur.close();
			return false;
		} else {
			cur.close();
			return false;
		}
	}
	
	public synchronized void removeAppByPackageNameAndTitle(String pkg, String title) {		
		// The values are bound as ? arguments, so package and title must match exactly. Every
		// matching row is deleted, and the locked_apps id lists in profiles are left as they are.
		mDb.delete(APPS_TABLE_NAME, KEY_APP_PACKAGE + "= ? AND " + KEY_APP_TITLE + "=?", new String[]{pkg, title});
	}
	
	public void removeAppByPackage(String pkg) {
		// Not declared synchronized, unlike the other writers; it removes every row for the
		// package, whatever its title.
		mDb.delete(APPS_TABLE_NAME, KEY_APP_PACKAGE + "= ?", new String[] {pkg});
	}
}
