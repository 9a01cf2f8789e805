/*
 * A service that watches which app is in the foreground and opens a lock screen (MAsk for a
 * password, MAskPattern for a pattern) when that app's package is in the protected list loaded
 * from DBHelper. A background thread reads ActivityManager lines from logcat, and each line
 * mentioning "start" or "display" posts protect() to the main-thread Handler. A self-rescheduling
 * timer also calls protect() every interval when interval mode is on. onStart routes intents: a
 * "stat" extra reports unlock, relock or screen-on, an "update" extra reloads the protected list
 * and settings, and anything else starts or stops the service. Setting's free flag is the shared
 * unlock state: the lock activities are launched while it is cleared, and removeUnlockNot clears
 * it.
 */
package com.bellebex.protectpronew;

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

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MService extends Service {

	/**
	 * logcat process whose output readLog reads; both readLog's finally block and onDestroy end
	 * it.
	 */
	private Process mLogcatProc = null;
	private Process mCleanProc = null;
	private BufferedReader reader = null;
	private NotificationManager nm;
	private Handler mHandler;
	private DBHelper mDBHelper;
	private ArrayList<String> protectedList;
	/**
	 * These flags copy Setting values in onCreate and are re-read when an "update" intent arrives,
	 * so a settings change has no effect until then.
	 */
	private boolean isDelayRelock;
	private boolean isuseintervallock;
	private boolean isShowUnlockStat;
	private boolean isLockWithScreen;
	private boolean isAlwaysLocking;
	/**
	 * Guards startRun, so repeated start intents never create a second reader thread, receiver or
	 * timer loop.
	 */
	private boolean isRunning;
	/**
	 * Re-read from Setting on every onStart; readLog's loop also checks it between log lines.
	 */
	private boolean isEnabled;
	/**
	 * Delay in milliseconds for the delay_protect timer.
	 */
	private long interval;
	/**
	 * Time of the last lock-screen launch. protect skips any launch within 500 ms of it. For
	 * example, two matching log lines at 1000 and 1300 ms launch the lock screen only once.
	 */
	private long lastLockTime = 0;
	private Listener mReceiver;
	private Setting setter;
	/**
	 * Notification ids. NOTI_EMPTY_ID is used only as the foreground notification id.
	 */
	private static final int NOTI_UNLOCK_ID = 1;
	private static final int NOTI_RUNNING_ID = 2;
	private static final int NOTI_LICENSE_ID = 3;
	private static final int NOTI_EMPTY_ID = 4;

	// foreground compatibility via reflection
	private Method mSetForeground;
	/**
	 * Looked up by reflection so the same code runs whether the platform offers
	 * startForeground/stopForeground or only setForeground.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused on every reflective call instead of being built each time.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private int sdk;

	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	private ActivityManager am;
	// for old ask dialog
	private static final boolean USE_DIALOG = false;
	private AlertDialog ask_ad;
	private EditText passwordEdit;
	private Button ask_cancelButton;
	private Button ask_yesButton;
	private WindowManager.LayoutParams ask_lp;
	private String _lastpkg;
	private Thread t;

	// for pattern
	private AlertDialog pattern_ad;
	private WindowManager.LayoutParams pattern_lp;
	private Button switchButton;
	
	private boolean lastFromLog;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		setter = new Setting(this);
		// Clears any unlocked state left over, so the first check after creation can lock.
		setter.setFree(false);
		interval = setter.getInterval();
		mHandler = new Handler();
		isShowUnlockStat = setter.isShowUnlockStatus();
		isLockWithScreen = setter.isLockWithScreen();
		isAlwaysLocking = setter.isAlwaysLock();
		isDelayRelock = setter.isDelayRelock();
		mDBHelper = new DBHelper(this);
		
		try {
			// Build.VERSION.SDK is a string, so a parse failure falls back to 5.
			sdk = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
			sdk = 5;
		}
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// If either method is missing, both are nulled so start and stop both fall back to
			// setForeground together.
			mStopForeground = mStartForeground = null;
		}
		try {
			mSetForeground = getClass().getMethod("setForeground",
					mSetForegroundSignature);
		} catch (NoSuchMethodException e) {
			Log.e("carrot", "OS doesn't have Service.startForeground OR Service.setForeground!");
		}

		isRunning = false;
		Log.i("carrot", "MService is created");
		if (setter.isUseStatistics()) {
			FlurryAgent.setCaptureUncaughtExceptions(false);
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
		isEnabled = setter.isEnable();
	}

	@Override
	public void onDestroy() {
		isEnabled = setter.isEnable();
		setter.setFree(false);
		removeRunningNot();
		removeUnlockNot();
		// A receiver only exists when screen locking was on, so it is unregistered only in that
		// case.
		if (isLockWithScreen && mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		if (setter.isForegroundService()){
			stopForegroundCompat(NOTI_EMPTY_ID);
		}
		updateWidget();
		if (setter.isUseStatistics()) {
			FlurryAgent.onEndSession(this);
		}
		// Drops delay_protect's pending reschedule and any queued protect() posts, which ends the
		// timer loop.
		mHandler.removeCallbacksAndMessages(null);
		Log.i("carrot", "MService is stopping");
		if (isEnabled) {
			// While still enabled the process is killed here, so the steps below run only when the
			// service was disabled.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// Otherwise logcat is ended here, which closes its pipe and ends readLog's readLine.
		if (mLogcatProc != null) {
			mLogcatProc.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		isEnabled = setter.isEnable();
		// A null intent, as on a system restart, just starts or stops the service depending on the
		// stored enable setting.
		if (intent == null) {
			if (isEnabled) {
				startRun();
			} else {
				stopSelf();
			}
		} else if (intent.hasExtra("stat") && isRunning) {
			String stat = intent.getStringExtra("stat");
			if (stat.equals("unlock")) {
				// Shows the unlock notification when status display is on or always-lock is off,
				// and records the unlock time in Setting.
				if (isShowUnlockStat || !setter.isAlwaysLock()) {
					showUnlockNot();
					setter.setUnlockTime();
				}
			} else if (stat.equals("relock")) {
				removeUnlockNot();
			} else if (stat.equals("screen")) {
				// Sent on screen-on: ends the unlocked state and sends the user home if a
				// protected app is on top.
				removeNoteOnScreen();
			} else {
				Log.e("carrot", "stat in intent wrong");
			}
			
		} else if (intent.hasExtra("update") && isRunning) {
			if (isEnabled) {
				removeUnlockNot();
				// Reloads the list and every cached flag. startRun below does nothing here because
				// isRunning is already true. The timer picks up the new interval on its next
				// reschedule.
				protectedList = mDBHelper.getPkgList();
				isShowUnlockStat = setter.isShowUnlockStatus();
				isLockWithScreen = setter.isLockWithScreen();
				isAlwaysLocking = setter.isAlwaysLock();
				isDelayRelock = setter.isDelayRelock();
				isuseintervallock = setter.isDelayMode();
				interval = setter.getInterval();
				// Registers or unregisters the screen-on receiver so it matches the new setting.
				if (isLockWithScreen && mReceiver == null) {
					IntentFilter filter = new IntentFilter(
							Intent.ACTION_SCREEN_ON);
					mReceiver = new Listener();
					registerReceiver(mReceiver, filter);
				} else if (!isLockWithScreen && mReceiver != null) {
					unregisterReceiver(mReceiver);
					mReceiver = null;
				}
				startRun();
			} else {
				stopSelf();
			}
		} else {
			if (isEnabled) {
				startRun();
			} else {
				stopSelf();
			}
		}
	}

	private void startRun() {
		if (!isRunning ) {
			// The list is loaded before the thread starts, since protect() calls contains() on it.
			protectedList = mDBHelper.getPkgList();
			isRunning = true;
			if (isLockWithScreen) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				mReceiver = new Listener();
				registerReceiver(mReceiver, filter);
			}
			if (setter.isForegroundService()){
				// An empty Notification is passed to the foreground call.
				startForegroundCompat(NOTI_EMPTY_ID, new Notification());
			}

			isuseintervallock = setter.isDelayMode();

			// Starts the periodic loop once. It reschedules itself until onDestroy removes it.
			delay_protect();
			// Log reading blocks on readLine, so it runs on its own thread and hands work back
			// through mHandler.
			t = new Thread(new Runnable() {
				public void run() {
					readLog();
				}

			});
			t.start();
			updateWidget();
		}
	}

	private void readLog() {
		try {
			// Clears the log buffer and waits for that to finish, so entries from before the
			// service started do not trigger locks.
			mCleanProc = Runtime.getRuntime()
					.exec(new String[] { "logcat", "-c" });
			mCleanProc.waitFor();
			mLogcatProc = Runtime.getRuntime().exec(
					new String[] { "logcat", "ActivityManager:I *:S" });
			InputStreamReader isr = new InputStreamReader(mLogcatProc
					.getInputStream());
			reader = new BufferedReader(isr);
			String line;
			// The loop ends when the logcat stream closes or isEnabled is false. isEnabled is
			// checked only after readLine returns, so a quiet log keeps this thread blocked until
			// onDestroy ends logcat.
			while ((line = reader.readLine()) != null && isEnabled) {
				// Matching is case-insensitive. Each matching line posts a separate protect()
				// call, and lastLockTime limits repeat launches.
				if (line.toLowerCase().contains("start")
						|| line.toLowerCase().contains("display")) {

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

	private void protect() {
		if (am == null) {
			am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		}
		// 判斷正在最上層執行的activity
		ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);

		String pkgName = taskInfo.topActivity.getPackageName();
		// While unlocked, re-locking needs one of two cases: always-lock is on and Setting's
		// isDiffTask reports the top package as different, or always-lock is off, delayed relock
		// is on and isDelayExpire is true. Either case first ends the unlocked state.
		if (setter.isFree()) {
			if ((setter.isDiffTask(pkgName) && setter.isAlwaysLock())
					|| (!setter.isAlwaysLock() && isDelayRelock && setter
							.isDelayExpire())) {
				removeUnlockNot();
				if (protectedList.contains(pkgName)) {
					// Same 500 ms launch limit as the locked branch below.
					if ((System.currentTimeMillis() - lastLockTime) > 500) {
						if (setter.isUsePattern()) {
							Intent i = new Intent(MService.this, MAskPattern.class);
							// NEW_TASK is required to start an activity from a service context.
							// The "pkg" extra tells the lock screen which app it guards.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							i.putExtra("pkg", pkgName);
							startActivity(i);
						} else {
							Intent i = new Intent(MService.this, MAsk.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							i.putExtra("pkg", pkgName);
							startActivity(i);
						}
						lastLockTime = System.currentTimeMillis();
					}
				}
			}
		} else {
			// Not unlocked: any protected package on top gets the lock screen, subject to the 500
			// ms limit.
			if (protectedList.contains(pkgName)) {
				if ((System.currentTimeMillis() - lastLockTime) > 500) {
					if (setter.isUsePattern()) {
						Intent i = new Intent(MService.this, MAskPattern.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						i.putExtra("pkg", pkgName);
						startActivity(i);
					} else {
						Intent i = new Intent(MService.this, MAsk.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						i.putExtra("pkg", pkgName);
						startActivity(i);
					}
					lastLockTime = System.currentTimeMillis();
				}
			}
		}
	}

	// -------------------------------------------------------------------------------
	// Foreground helpers that work on both old and new service APIs

	void startForegroundCompat(int id, Notification notification) {
		// Uses startForeground(id, notification) when it was found in onCreate, otherwise
		// setForeground(true).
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
		} else {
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
	}

	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			// Passes true to stopForeground or false to setForeground. Reflection errors are only
			// logged.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("carrot", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("carrot", "Unable to invoke stopForeground", e);
			}
		} else {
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
	}

	// -------------------------------------------------------------------------------

	private void showUnlockNot() {
		int icon = R.drawable.ic_stat_lock;
		CharSequence tickerText = "Unlocked";
		long when = System.currentTimeMillis();
		Notification noti = new Notification(icon, tickerText, when);
		// FLAG_NO_CLEAR keeps the notification from being swiped away while the app stays
		// unlocked.
		noti.flags |= Notification.FLAG_NO_CLEAR;
		Context context = getApplicationContext();
		CharSequence contentTitle = "App Protector";
		CharSequence contentText = "Click here or lock screen to re-lock ";
		// Tapping the notification sends a "relock" stat back to this service, which lands in
		// onStart's stat branch.
		Intent notificationIntent = new Intent(MService.this, MService.class);
		notificationIntent.putExtra("stat", "relock");
		PendingIntent contentIntent = PendingIntent.getService(MService.this,
				0, notificationIntent, 0);
		noti.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		nm.notify(NOTI_UNLOCK_ID, noti);
	}

	private void removeUnlockNot() {
		// Clearing the free flag here means every call, including the "relock" and "update" paths,
		// ends the unlocked state.
		setter.setFree(false);
		nm.cancel(NOTI_UNLOCK_ID);
	}

	private void removeNoteOnScreen() {
		removeUnlockNot();
		if (am == null) {
			am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		}
		// 判斷正在最上層執行的activity
		ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(2).get(0);
		String pkgName = taskInfo.topActivity.getPackageName();

		// If the membership check throws, for example on a list that was never loaded, the user is
		// sent home anyway.
		try {
			if (protectedList.contains(pkgName)) {
				goHome();
			}
		} catch (Exception e) {
			goHome();
		}
	}

	private void removeRunningNot() {
		nm.cancel(NOTI_RUNNING_ID);
	}

	@SuppressWarnings("unused")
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
		Intent notificationIntent = new Intent(MService.this, EntryView.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				MService.this, 0, notificationIntent, 0);

		noti.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		Notification emptyN = new Notification();
		return emptyN;
	}

	private void goHome() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_HOME);

		List<ResolveInfo> pkgAppsList = getPackageManager()
				.queryIntentActivities(mainIntent, 0);
		// With several launchers, one that has a preferred-activity entry is chosen, falling back
		// to the first result when none has.
		if (pkgAppsList.size() > 1) { // if size is 1, no reason to set default
			ArrayList<ComponentName> componentList = new ArrayList<ComponentName>();
			ArrayList<IntentFilter> intentFilterList = new ArrayList<IntentFilter>();
			PackageManager mpm = getPackageManager();
			ResolveInfo ri = pkgAppsList.get(0);
			String packName;
			for (int j = 0; j < pkgAppsList.size(); j++) {
				packName = pkgAppsList.get(j).activityInfo.packageName;
				// getPreferredActivities fills both lists for the given package. They are cleared
				// after each miss so the next package's check starts empty.
				mpm.getPreferredActivities(intentFilterList, componentList,
						packName);
				if (!componentList.isEmpty()) {
					ri = pkgAppsList.get(j); // found a default package, so we
					// got to exit from for loop
					break;
				}
				componentList.clear();
				intentFilterList.clear();
			}

			Intent homeIntent = new Intent();
			homeIntent.setAction(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setClassName(ri.activityInfo.packageName,
					ri.activityInfo.name);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The explicit class name opens that launcher directly, without a chooser.
			startActivity(homeIntent);
		} else {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// With one or zero launchers, a plain home intent is enough.
			startActivity(i);
		}
	}

	/*
	 * unused methods
	 */

	private void showLicenseNot() {
		int icon = R.drawable.yellowlock;
		CharSequence tickerText = "License Error";
		long when = System.currentTimeMillis();
		Notification noti = new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = "App Protector";
		CharSequence contentText = "License Error Info";
		Intent notificationIntent = new Intent(MService.this, EntryView.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				MService.this, 0, notificationIntent, 0);
		noti.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		nm.notify(NOTI_LICENSE_ID, noti);
	}

	private void updateWidget() {
		Intent intent = new Intent(this, WidgetService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				0);
		RemoteViews views;
		// Picks the widget layout for the current state. Both layouts send clicks to
		// WidgetService.
		if (isEnabled) {
			views = new RemoteViews(this.getPackageName(), R.layout.widget2);
			views.setOnClickPendingIntent(R.id.widget2_button, pendingIntent);
		} else {
			views = new RemoteViews(this.getPackageName(), R.layout.widget);
			views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
		}
		ComponentName widgetname = new ComponentName(this, WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		Log.i("carrot", "widget update in MService!");
		manager.updateAppWidget(widgetname, views);
	}

	private void protect_handler() {
		// mHandler was created in onCreate, so protect() runs on that thread and never on the
		// log-reader thread.
		mHandler.post(new Runnable() {
			public void run() {
				protect();
			}
		});
	}

	private void delay_protect() {
		// Reschedules itself every interval whether or not interval mode is on, so turning the
		// mode on later needs no restart. With interval 1000, protect() runs about once a second
		// while isuseintervallock is true.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (isuseintervallock) {
					protect();
				}
				// The field is read at each reschedule, so an updated interval applies from the
				// next tick.
				delay_protect();
			}
		}, interval);
	}

	@SuppressWarnings("unused")
	private void showAskDialog(String pkgname) {
		_lastpkg = pkgname;
		// Builds the dialog once and reuses it on later calls.
		if (ask_ad == null || ask_lp == null) {
			LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = factory.inflate(R.layout.ask, null, false);
			ask_ad = new AlertDialog.Builder(getApplicationContext()).setView(
					view).setCancelable(false).create();
			// A system-alert window type lets a dialog built on the application context appear
			// above other apps.
			ask_ad.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			ask_lp = new WindowManager.LayoutParams();
			ask_lp.copyFrom(ask_ad.getWindow().getAttributes());
			ask_lp.width = WindowManager.LayoutParams.FILL_PARENT;
			ask_lp.height = WindowManager.LayoutParams.FILL_PARENT;
			ask_ad.setCanceledOnTouchOutside(false);
			passwordEdit = (EditText) view.findViewById(R.id.ask_edit);
			ask_cancelButton = (Button) view.findViewById(R.id.cancel);
			ask_yesButton = (Button) view.findViewById(R.id.yes);

			ask_yesButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Unlocks only when the dialog is showing and the trimmed input matches the
					// fixed string. Success marks the service free and records the package.
					if (ask_ad != null
							&& ask_ad.isShowing()
							&& passwordEdit != null
							&& passwordEdit.getEditableText().toString().trim()
									.equals("8888")) {
						setter.setFree(true);
						setter.setLastPkg(_lastpkg);
						ask_ad.cancel();
					} else {
						Log.w("carrot", "wrong password");
					}
				}
			});
			ask_cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Cancel sends the user to the launcher before closing, so the protected app
					// is not left visible.
					goHome();
					ask_ad.cancel();
				}
			});
		}

		if (!ask_ad.isShowing()) {
			ask_ad.show();
			// The input is cleared each time the dialog is shown. The full-screen layout params
			// are applied after show().
			passwordEdit.setText("");
			ask_ad.getWindow().setAttributes(ask_lp);
		}

	}

	private void showPatternDialog(String pkgname) {
		_lastpkg = pkgname;
		if (pattern_ad == null || pattern_lp == null) {
			LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View patternview = factory.inflate(R.layout.askpattern, null, false);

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
			// The switch button only closes the pattern dialog.
			switchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// switch to password mode
					if (pattern_ad != null && pattern_ad.isShowing()) {
						pattern_ad.cancel();
					}
				}
			});
		}
		// Showing is skipped if the dialog is already up, so repeated calls do not stack dialogs.
		if (!pattern_ad.isShowing()) {
			pattern_ad.show();
			pattern_ad.getWindow().setAttributes(pattern_lp);
		}
	}

}
