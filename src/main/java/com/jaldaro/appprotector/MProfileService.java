/*
 * Runs a background service that watches which app is in the foreground and opens LockScreen over
 * packages or activities that are locked for the active profile. onStart handles intents sent by
 * the static helpers at the bottom of the file. An "update" intent reloads the settings and lock
 * lists from Setting and DBHelper, and a "stat" intent shows or clears the unlock notification.
 * startRun loads the lock lists, then starts two triggers that both end in protect on the
 * main-thread Handler: a thread that reads logcat and a timer in delay_protect that posts itself
 * again after each run. The free flag and last package held in Setting mark an app the user has
 * just unlocked, and protect leaves it unlocked until the relock conditions hold.
 */
package com.jaldaro.appprotector;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;

import com.bellebex.protectpronew.EntryView;
import com.bellebex.protectpronew.Listener;
import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;
import com.bellebex.protectpronew.WidgetProvider;
import com.bellebex.protectpronew.WidgetService;
import com.jaldaro.appprotector.locks.LockScreen;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Clients reach the service only through startService intents. The logcat thread touches
 * isEnabled, the logcat process and reader fields, and mHandler, while the rest of the state is
 * read and written on the main thread.
 */
public class MProfileService extends Service {
	private static final String MY_PACKAGE = "com.bellebex.protectpronew";
	/**
	 * Each id names one notification slot, so notify with that id replaces its notification and
	 * cancel removes only that one.
	 */
	private static final int NOTI_UNLOCK_ID = 1;
	private static final int NOTI_RUNNING_ID = 2;
	private static final int NOTI_LICENSE_ID = 3;
	private static final int NOTI_EMPTY_ID = 4;

	private static final String TAG = "MService";

	/**
	 * isRunning stays false until startRun first runs. Until then, a "stat" or "update" intent
	 * falls through to the last branches of onStart, which can only start the service.
	 */
	private boolean isRunning, isEnabled, lastFromLog;
	private final static boolean USE_DIALOG = false;
	/**
	 * Holds the stored settings and the free and last-package unlock state that protect reads on
	 * every check.
	 */
	private Setting setter;
	private NotificationManager nm;
	private String _lastpkg;
	private DBHelper mDBHelper;

	/* lock conditions */
	private boolean isAlwaysLocking;
	/**
	 * When true, each timer tick in delay_protect calls protect. When false, the timer still posts
	 * itself again but does nothing.
	 */
	private boolean isuseintervallock;
	private boolean isShowUnlockStat, isLockWithScreen, isDelayRelock;
	/**
	 * Delay in milliseconds for postDelayed. It is read at each repost, so a new value from an
	 * update intent takes effect from the next tick.
	 */
	private long interval;

	/**
	 * Created in onCreate on the main thread, so every runnable posted here, including protect,
	 * runs on that thread.
	 */
	private Handler mHandler;
	/**
	 * Fetched lazily by protect and removeNoteOnScreen on their first use.
	 */
	private ActivityManager am;
	private Thread t;
	/**
	 * Parsed from the string SDK field. Any parse failure falls back to 5.
	 */
	private int sdk;

	/* dialogs */
	private WindowManager.LayoutParams ask_lp, pattern_lp;
	private AlertDialog ask_ad, pattern_ad;
	private Button ask_yesButton, ask_cancelButton, switchButton;
	private EditText passwordEdit;
	/* broadcast receivers */
	private Listener mReceiver;

	private Process mLogcatProc = null;
	private Process mCleanProc = null;
	private BufferedReader reader = null;

	/**
	 * Maps each profile id to its locked packages. The key set also decides whether the stored
	 * active profile is valid, which is what lets shouldProtect call get without a null check.
	 */
	private HashMap<Integer, ArrayList<String>> mLockedPkgsForProfile;
	/**
	 * A profile may have no entry here, so shouldProtect checks containsKey before calling get.
	 */
	private HashMap<Integer, ArrayList<String>> mLockedActivitiesForProfile;
	/**
	 * Activities locked under every profile. They are consulted only while some profile is active.
	 */
	private ArrayList<String> mGlobalLockedActivities;
	/**
	 * Holds -1 when no profile is active, and then shouldProtect returns false for everything.
	 */
	private int mActiveProfileId;

	// fields for lock conditions
	private LockScreen.LockMethod mLockMethod;
	/**
	 * mLockMethod and mLockKey are copied into every LockScreen intent. They are refreshed only by
	 * startRun and by update intents.
	 */
	private String mLockKey;

	/**
	 * Returning null makes the service unbindable.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Loads the settings into fields and clears the free flag, so no app starts out unlocked, then
	 * looks up the foreground methods by reflection. It starts no monitoring; that waits for
	 * onStart.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		setter = new Setting(this);
		setter.setFree(false);
		interval = setter.getInterval();
		mHandler = new Handler();
		isShowUnlockStat = setter.isShowUnlockStatus();
		isLockWithScreen = setter.isLockWithScreen();
		isAlwaysLocking = setter.isAlwaysLock();
		isDelayRelock = setter.isDelayRelock();
		mDBHelper = GlobalState.getHelper(this);
		mLockedPkgsForProfile = new HashMap<Integer, ArrayList<String>>();
		mLockedActivitiesForProfile = new HashMap<Integer, ArrayList<String>>();
		mGlobalLockedActivities = new ArrayList<String>();

		try {

			sdk = Integer.parseInt(Build.VERSION.SDK);

		} catch (Exception e) {

			sdk = 5;

		}

		try {

			// If startForeground is missing, both fields are set to null, and the compat methods
			// take the setForeground path.
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);

			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);

		} catch (NoSuchMethodException e) {

			// Running on an older platform.

			mStartForeground = mStopForeground = null;

		}

		try {

			// Looked up on its own, so that the fallback path in the compat methods has a method
			// to call.
			mSetForeground = getClass().getMethod("setForeground",
					mSetForegroundSignature);

		} catch (NoSuchMethodException e) {

			Log
					.e("carrot",
							"OS doesn't have Service.startForeground OR Service.setForeground!");

		}

		isRunning = false;
		Log.i("carrot", "MService is created");
		if (setter.isUseStatistics()) {
			// Uncaught-exception capture is turned off before the session opens. onDestroy ends
			// the session under the same setting.
			FlurryAgent.setCaptureUncaughtExceptions(false);
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
		isEnabled = setter.isEnable();
	}

	@Override
	public void onDestroy() {
		// isEnabled is read fresh. If protection is still enabled, the process is killed right
		// after cleanup, so the logcat destroy and super call below run only when protection has
		// been turned off.
		isEnabled = setter.isEnable();
		setter.setFree(false);
		removeRunningNot();
		removeUnlockNot();
		// Uses the same conditions under which startRun and onStart register the receiver.
		if (isLockWithScreen && mReceiver != null)
			unregisterReceiver(mReceiver);
		if (setter.isForegroundService())
			stopForegroundCompat(NOTI_EMPTY_ID);
		updateWidget();
		if (setter.isUseStatistics())
			FlurryAgent.onEndSession(this);
		// Drops the pending timer tick and any queued protect calls, so none of them run on a
		// destroyed service.
		mHandler.removeCallbacksAndMessages(null);
		Log.i("carrot", "MService is stopping");
		if (isEnabled) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// Otherwise logcat is ended here, which closes its pipe and ends readLog's readLine.
		if (mLogcatProc != null) {
			mLogcatProc.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent. A null intent starts or stops the service depending on the enable
	 * setting. "stat" and "update" are handled only while running. Any other intent starts the
	 * service when enabled.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		isEnabled = setter.isEnable();
		Log.v("MService", "onStart " + isEnabled);
		if (intent == null) {
			if (isEnabled) {
				startRun();
			} else {
				stopSelf();
			}
		} else if (intent.hasExtra("stat") && isRunning) {
			String stat = intent.getStringExtra("stat");
			if (stat.equals("unlock")) {
				// The notification is shown and the unlock time is recorded only in this branch.
				// With the status display hidden and always-lock on, neither happens.
				if (isShowUnlockStat || !setter.isAlwaysLock()) {
					showUnlockNot();
					setter.setUnlockTime();
				}
			} else if (stat.equals("relock")) {
				removeUnlockNot();
			} else if (stat.equals("screen")) {
				// "screen" clears the unlock and sends the user home if a protected app is on top.
				removeNoteOnScreen();
			} else
				Log.e("carrot", "stat in intent wrong");
		} else if (intent.hasExtra("update") && isRunning) {
			if (isEnabled) {
				// With a dont-lock package, that package is marked free. Without one, any current
				// unlock is cleared, so a plain update relocks.
				if (intent.hasExtra(EXTRA_DONT_LOCK_PACKAGE)) {
					setter.setFree(true);
					setter.setLastPkg(intent.getStringExtra(EXTRA_DONT_LOCK_PACKAGE));
				} else {
					removeUnlockNot();
				}

				mLockedPkgsForProfile = mDBHelper.getLockedPkgsProfilesHash();
				mLockedActivitiesForProfile = mDBHelper.getLockedActivitiesProfilesHash();
				mGlobalLockedActivities = mDBHelper.getGlobalLockedActivities();
				mActiveProfileId = setter.getActiveProfile();
				// A stored profile id with no locked-package entry is reset to -1 and saved, which
				// keeps shouldProtect's get call from returning null.
				if (!mLockedPkgsForProfile.containsKey(mActiveProfileId)) {
					mActiveProfileId = -1;
					setter.setActiveProfile(-1);
				}

				mLockMethod = setter.getLockMethod();
				mLockKey = setter.getLockKey();
				isShowUnlockStat = setter.isShowUnlockStatus();
				isLockWithScreen = setter.isLockWithScreen();
				isAlwaysLocking = setter.isAlwaysLock();
				isDelayRelock = setter.isDelayRelock();
				isuseintervallock = setter.isDelayMode();
				interval = setter.getInterval();
				// Brings the screen-on receiver in line with the new setting, registering or
				// unregistering it as needed.
				if (isLockWithScreen && mReceiver == null) {
					IntentFilter filter = new IntentFilter(
							Intent.ACTION_SCREEN_ON);
					mReceiver = new Listener();
					registerReceiver(mReceiver, filter);
				} else if (!isLockWithScreen && mReceiver != null) {
					unregisterReceiver(mReceiver);
					mReceiver = null;
				}
				// The service is already running here, so startRun does nothing. The field updates
				// above are the whole effect of the update.
				startRun();
			} else {
				stopSelf();
			}
		} else if (isEnabled) {
			if (intent.hasExtra(EXTRA_DONT_LOCK_PACKAGE)) {
				setter.setFree(true);
				setter.setLastPkg(intent.getStringExtra(EXTRA_DONT_LOCK_PACKAGE));
			}
			startRun();
		} else {
			stopSelf();
		}
	}

	/**
	 * Runs its setup once per service instance, guarded by isRunning. Later calls return without
	 * doing anything.
	 */
	private void startRun() {
		if (!isRunning) {
			mLockedPkgsForProfile = mDBHelper.getLockedPkgsProfilesHash();
			mLockedActivitiesForProfile = mDBHelper.getLockedActivitiesProfilesHash();
			mGlobalLockedActivities = mDBHelper.getGlobalLockedActivities();
			mActiveProfileId = setter.getActiveProfile();
			if (!mLockedPkgsForProfile.containsKey(mActiveProfileId)) {
				mActiveProfileId = -1;
				setter.setActiveProfile(-1);
			}

			mLockMethod = setter.getLockMethod();
			mLockKey = setter.getLockKey();

			isRunning = true;
			// Uses the isLockWithScreen value read in onCreate.
			if (isLockWithScreen) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				mReceiver = new Listener();
				registerReceiver(mReceiver, filter);
			}
			if (setter.isForegroundService()) {
				// The foreground notification is a blank Notification under NOTI_EMPTY_ID.
				// stopForegroundCompat removes it in onDestroy.
				startForegroundCompat(NOTI_EMPTY_ID, new Notification());
			}
			isuseintervallock = setter.isDelayMode();
			// The timer chain starts even when interval locking is off, because each tick rechecks
			// isuseintervallock. Only this call starts a chain, so there is one chain per service.
			delay_protect();
			t = new Thread(new Runnable() {
				public void run() {
					readLog();
				}
			});
			t.start();
			// Switches the widget to the enabled layout once monitoring has begun.
			updateWidget();
		}
	}

	/**
	 * Tails the system log on a background thread and treats each ActivityManager line mentioning
	 * "start" or "display" as a possible app switch. readLine blocks, so isEnabled is only
	 * rechecked when a new line arrives, or the stream closes when onDestroy ends logcat. The loop
	 * ends when the logcat stream closes or any exception is thrown; either way logcat is ended,
	 * the thread exits and only the interval check in delay_protect keeps running.
	 */
	private void readLog() {
		try {
			// clear the logcat
			mCleanProc = Runtime.getRuntime().exec(
					new String[] { "logcat", "-c" });
			// Waits for the clear to finish, so that it cannot wipe lines the tail is about to
			// read.
			mCleanProc.waitFor();

			// Filter spec: ActivityManager messages at Info level and above, with every other tag
			// silenced.
			mLogcatProc = Runtime.getRuntime().exec(
					new String[] { "logcat", "ActivityManager:I *:S" });
			InputStreamReader isr = new InputStreamReader(mLogcatProc
					.getInputStream());
			reader = new BufferedReader(isr);
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (!isEnabled) {
					break;
				}
				// Matching ignores case. A line such as "Displayed x/.Main" lowercases to contain
				// "display" and triggers a check.
				if (line.toLowerCase().contains("start")
						|| line.toLowerCase().contains("display")) {
					// Only a post is made here. The task query and the activity start happen on
					// the main thread.
					protect_handler();
				}
			}
		} catch (Exception e) {
			Log.e("carrot", "error in Mservice", e);
		} finally {
			if (mLogcatProc != null) {
				mLogcatProc.destroy();
			}
			Log.e("carrot", "readlog quits");
		}
	}

	/**
	 * Looks at the top activity of the most recent task and decides whether to open LockScreen
	 * over it.
	 */
	private void protect() {

		if (am == null) {
			am = (ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE);
		}

		List<ActivityManager.RunningTaskInfo> RunningTaskInfoList = am.getRunningTasks(1);

		// An empty task list means there is nothing to check.
		if (RunningTaskInfoList.size() != 0) {
			ActivityManager.RunningTaskInfo rtfo = RunningTaskInfoList.get(0);


			String pkgName = rtfo.topActivity.getPackageName();
			String activityName = rtfo.topActivity.getClassName();

			// While an app is unlocked, relocking waits. With always-lock on, it happens once
			// setter.isDiffTask(pkgName) holds. With always-lock off, it needs delay relock on and
			// setter.isDelayExpire(). removeUnlockNot clears the free flag, so later checks take
			// the else branch.
			if (setter.isFree()) {
				if ((setter.isDiffTask(pkgName) && setter.isAlwaysLock())
						|| (!setter.isAlwaysLock() && isDelayRelock && setter
								.isDelayExpire())) {
					removeUnlockNot();
					if (shouldProtect(pkgName, activityName)) {
						showLockScreen(pkgName);
					}
				}
			} else {
				// With no unlock in force, every trigger opens LockScreen again while a protected
				// app is on top.
				if (shouldProtect(pkgName, activityName))
					showLockScreen(pkgName);
			}


		}
	}

	private void showLockScreen(String pkgName) {
		Intent i = new Intent(this, LockScreen.class);
		// NEW_TASK is required because the activity is started from a Service context rather than
		// from an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra(LockScreen.KEY_PKG_NAME, pkgName);
		i.putExtra(LockScreen.KEY_LOCK_METHOD, mLockMethod);
		i.putExtra(LockScreen.KEY_LOCK_KEY, mLockKey);
		this.startActivity(i);
	}
	
	/**
	 * Checks, in order, the active profile's locked packages, then its locked activities, then the
	 * global locked activities. For example, with profile 2 locking only package p, a top activity
	 * in p returns true at the first check.
	 */
	private boolean shouldProtect(String pkg, String activityClassName) {
		// -1 means no active profile
		if (mActiveProfileId == -1) {
			return false;
		}

		// try to match just the package first and then try each activity
		// if either pkg or activity match then we should lock
		if (mLockedPkgsForProfile.get(mActiveProfileId).contains(pkg)) {
			return true;
		} else if (mLockedActivitiesForProfile.containsKey(mActiveProfileId)
				&& mLockedActivitiesForProfile.get(mActiveProfileId).contains(activityClassName)) {
			return true;
		} else if (mGlobalLockedActivities.contains(activityClassName)) {
			return true;
		}

		return false;
	}

	private void debugPrintLockedPkgs() {
		// Logs each profile id together with its locked-package list.
		for (int id : mLockedPkgsForProfile.keySet()) {
			Log.v(TAG, "id " + id + " locks " + Arrays.toString(mLockedPkgsForProfile.get(id).toArray()));
		}
	}
	
	/*
	 * signatures of the foreground methods looked up by reflection and used
	 * in startForegroundCompat / stopForegroundCompat
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	/**
	 * Parameter types for startForeground(int, Notification), stopForeground(boolean) and
	 * setForeground(boolean), as passed to getMethod.
	 */
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * These arrays are filled in place before each invoke instead of being allocated on every
	 * call.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * Uses startForeground when onCreate found it and returns right after. Otherwise it calls
	 * setForeground(true). Invocation failures are logged and not rethrown.
	 */
	void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("carrot", "Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("carrot", "Unable to invoke startForeground", e);
			}
			return;
		}

		// Fall back on the old API.
		mSetForegroundArgs[0] = Boolean.TRUE;
		try {
			mSetForeground.invoke(this, mSetForegroundArgs);
		} catch (IllegalArgumentException e) {
			Log.w("carrot", "Unable to invoke startForeground", e);
		} catch (IllegalAccessException e) {
			Log.w("carrot", "Unable to invoke startForeground", e);
		} catch (InvocationTargetException e) {
			Log.w("carrot", "Unable to invoke startForeground", e);
		}
	}

	/**
	 * With the new API, stopForeground(true) also removes the foreground notification. Otherwise
	 * it calls setForeground(false).
	 */
	void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("carrot", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("carrot", "Unable to invoke stopForeground", e);
			}
			return;
		}

		// Fall back on the old API.
		mSetForegroundArgs[0] = Boolean.FALSE;
		try {
			mSetForeground.invoke(this, mSetForegroundArgs);
		} catch (IllegalArgumentException e) {
			Log.w("carrot", "Unable to invoke stopForeground", e);
		} catch (IllegalAccessException e) {
			Log.w("carrot", "Unable to invoke stopForeground", e);
		} catch (InvocationTargetException e) {
			Log.w("carrot", "Unable to invoke stopForeground", e);
		}
	}

	/**
	 * Posts a notification that cannot be swiped away. Tapping it sends a "relock" stat intent
	 * back to this service, and onStart answers that by calling removeUnlockNot.
	 */
	private void showUnlockNot() {
		int icon = R.drawable.ic_stat_lock;
		CharSequence tickerText = "Unlocked";
		long when = System.currentTimeMillis();

		Notification noti = new Notification(icon, tickerText, when);
		noti.flags |= Notification.FLAG_NO_CLEAR;

		Context context = getApplicationContext();
		CharSequence contentTitle = "App Protector";
		CharSequence contentText = "Click here or lock screen to re-lock ";
		Intent notificationIntent = new Intent(this, MProfileService.class);
		notificationIntent.putExtra("stat", "relock");
		PendingIntent contentIntent = PendingIntent.getService(this, 0,
				notificationIntent, 0);

		noti.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		nm.notify(NOTI_UNLOCK_ID, noti);
	}

	private void removeUnlockNot() {
		// Clearing the free flag is what lets protect lock apps again, and cancelling the
		// notification alone would not do that.
		setter.setFree(false);
		nm.cancel(NOTI_UNLOCK_ID);
	}

	private void removeNoteOnScreen() {
		removeUnlockNot();
		if (am == null) {
			am = (ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE);
		}

		// Reads the top activity of the most recent task, as protect does.
		ActivityManager.RunningTaskInfo rtfo = am.getRunningTasks(2).get(0);
		String pkgName = rtfo.topActivity.getPackageName();
		String activityName = rtfo.topActivity.getClassName();

		// Any exception from the check also sends the user home, so a failed check hides the app
		// rather than leaving it shown.
		try {
			if (shouldProtect(pkgName, activityName)) {
				goHome();
			}
		} catch (Exception e) {
			goHome();
		}
	}

	private void removeRunningNot() {
		nm.cancel(NOTI_RUNNING_ID);
	}

	private Notification getRunningNot() {
		int icon = R.drawable.lock32;
		CharSequence tickerText = "App Protector";
		long when = System.currentTimeMillis();
		Notification noti = new Notification(icon, tickerText, when);
		noti.flags |= Notification.FLAG_NO_CLEAR;
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		Context context = getApplicationContext();
		CharSequence contentTitle = "App Protector";
		CharSequence contentText = "Click to launch";
		Intent notificationIntent = new Intent(this, EntryView.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		noti.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		Notification emptyN = new Notification();
		return emptyN;
	}

	/**
	 * When several home activities exist, it picks the first one whose package has preferred
	 * activities recorded, falling back to the first in the list. For example, with launchers L1
	 * and L2 where only L2 is set as default, L2 is started explicitly.
	 */
	private void goHome() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_HOME);

		List<ResolveInfo> pkgAppsList = this.getPackageManager()
				.queryIntentActivities(mainIntent, 0);
		if (pkgAppsList.size() > 1) {
			// more than one launcher, pick the preferred one
			ArrayList<ComponentName> componentList = new ArrayList<ComponentName>();
			ArrayList<IntentFilter> intentFilterList = new ArrayList<IntentFilter>();

			// find the launcher that is set as preferred
			PackageManager mpm = getPackageManager();
			ResolveInfo ri = pkgAppsList.get(0);

			for (int j = 0; j < pkgAppsList.size(); j++) {
				// getPreferredActivities adds its matches to the two lists, so a non-empty
				// componentList means this package holds a preference.
				mpm.getPreferredActivities(intentFilterList, componentList,
						pkgAppsList.get(j).activityInfo.packageName);
				if (componentList.isEmpty()) {
					componentList.clear();
					intentFilterList.clear();
				} else {
					ri = pkgAppsList.get(j);
					break;
				}
			}

			Intent homeIntent = new Intent();
			homeIntent.setAction(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setClassName(ri.activityInfo.packageName,
					ri.activityInfo.name);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
		} else {
			// only one launcher, just go to home!
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

	// TODO: not used, might be best to remove
	private void showLicenseNot() {

		// Posts a clearable notification under NOTI_LICENSE_ID that opens EntryView when tapped.
		int icon = R.drawable.yellowlock;
		CharSequence tickerText = "License Error";
		long when = System.currentTimeMillis();

		Notification noti = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();
		CharSequence contentTitle = "App Protector";
		CharSequence contentText = "License Error Info";
		Intent notificationIntent = new Intent(this, EntryView.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		noti.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		nm.notify(NOTI_LICENSE_ID, noti);
	}

	/**
	 * Picks the widget layout from isEnabled, and both layouts' buttons start WidgetService. It
	 * pushes the views to every instance of WidgetProvider.
	 */
	private void updateWidget() {
		Intent intent = new Intent(this, WidgetService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				0);
		RemoteViews views;
		if (isEnabled) // set layout
		{
			views = new RemoteViews(getPackageName(), R.layout.widget2);
			views.setOnClickPendingIntent(R.id.widget2_button, pendingIntent);
		} else {
			views = new RemoteViews(getPackageName(), R.layout.widget);
			views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

		}

		ComponentName widgetname = new ComponentName(this,
				WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		Log.i("carrot", "widget update in MService!");
		manager.updateAppWidget(widgetname, views);
	}

	/**
	 * Moves work from the logcat thread onto the main thread, so protect never runs at the same
	 * time as onStart's field updates.
	 */
	private void protect_handler() {
		mHandler.post(new Runnable() {
			public void run() {
				protect();
			}
		});
	}

	/**
	 * Each tick runs protect if interval locking is on, then schedules the next tick. With an
	 * interval of 1000, checks come about once a second until onDestroy removes the callbacks.
	 */
	private void delay_protect() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (isuseintervallock)
					protect();
				delay_protect();
			}
		}, interval);
	}

	// now unused
	private void showAskDialog(String pkgname) {
		_lastpkg = pkgname;
		// The dialog and its layout params are built once and cached. Later calls only show the
		// dialog again.
		if (ask_ad == null || ask_lp == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.ask, null, false);
			ask_ad = new AlertDialog.Builder(getApplicationContext()).setView(
					view).setCancelable(false).create();
			// TYPE_SYSTEM_ALERT lets a dialog built from the application context appear over other
			// apps while running inside a Service.
			ask_ad.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			ask_lp = new WindowManager.LayoutParams();
			ask_lp.copyFrom(ask_ad.getWindow().getAttributes());
			ask_lp.width = WindowManager.LayoutParams.FILL_PARENT;
			ask_lp.height = WindowManager.LayoutParams.FILL_PARENT;
			ask_ad.setCanceledOnTouchOutside(false);

			passwordEdit = (EditText) view.findViewById(R.id.ask_edit);
			ask_cancelButton = (Button) view.findViewById(R.id.cancel);
			ask_yesButton = (Button) view.findViewById(R.id.yes);
			ask_yesButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View v) {
					if (ask_ad != null
							&& ask_ad.isShowing()
							&& (passwordEdit != null && passwordEdit
									.getEditableText().toString().trim()
									.equals("8888"))) {
						setter.setFree(true);
						setter.setLastPkg(_lastpkg);
						ask_ad.cancel();
					} else {
						Log.w("carrot", "wrong password");
					}
				}
			});
			ask_cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View v) {
					goHome();
					ask_ad.cancel();
				}
			});
		}
		if (!ask_ad.isShowing()) {
			ask_ad.show();
			// The text is cleared each time the dialog is shown, so an earlier entry does not
			// carry over.
			passwordEdit.setText("");
			ask_ad.getWindow().setAttributes(ask_lp);
		}
	}

	private void showPatternDialog(String pkgname) {
		_lastpkg = pkgname;
		// Built once and cached in the same way as the ask dialog. The switch button only cancels
		// the dialog.
		if (pattern_ad == null || pattern_lp == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View patternview = layoutInflater.inflate(R.layout.askpattern,
					null, false);
			pattern_ad = new AlertDialog.Builder(getApplicationContext())
					.setView(patternview).setCancelable(false).create();
			pattern_ad.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			pattern_lp = new WindowManager.LayoutParams();
			pattern_lp.copyFrom(pattern_ad.getWindow().getAttributes());
			pattern_lp.width = WindowManager.LayoutParams.FILL_PARENT;
			pattern_lp.height = WindowManager.LayoutParams.FILL_PARENT;
			pattern_ad.setCanceledOnTouchOutside(false);

			switchButton = (Button) patternview
					.findViewById(R.id.askpattern_switch);
			switchButton
					.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(android.view.View v) {

							if (pattern_ad != null
									&& pattern_ad.isShowing()) {
								pattern_ad.cancel();
							}
						}
					});
		}
		if (!pattern_ad.isShowing()) {
			pattern_ad.show();

			pattern_ad.getWindow().setAttributes(pattern_lp);
		}
	}

	/* intents which MService responds to */

	private static final String EXTRA_DONT_LOCK_PACKAGE = "dont_lock_package";
	
	/**
	 * Sends an "update" intent. If the service is not running yet, onStart starts it instead of
	 * reloading.
	 */
	public static void update(Context context) {
		Intent i = new Intent(context, MProfileService.class);
		i.putExtra("update", true);
		context.startService(i);
	}

	/**
	 * Also names a package to mark free, so it stays unlocked until protect's relock conditions
	 * hold.
	 */
	public static void update(Context context, String dontLockPackage) {
		Intent i = new Intent(context, MProfileService.class);
		i.putExtra("update", true);
		i.putExtra(EXTRA_DONT_LOCK_PACKAGE, dontLockPackage);
		context.startService(i);
	}

	/**
	 * Sends the "unlock" stat intent, which shows the unlock notification while the service is
	 * running.
	 */
	public static void statusChangeUnlock(Context context) {
		Intent i = new Intent(context, MProfileService.class);
		i.putExtra("stat", "unlock");
		context.startService(i);
	}

}
