/*
 * Tests MProfileService's periodic foreground check. Each tick sets the top task in the shadow
 * ActivityManager, advances the main looper and reads back the activities started, so a LockScreen
 * appears only for what the active profile locks. setUp creates one profile database from two
 * launcher apps, makes profile 0 active, stores a pattern key and starts the service once. deliver
 * forwards every service start the app requests to that same controller, which is how notification
 * taps, screen-on and settings updates reach it. The field lock keeps the last LockScreen intent,
 * and unlock replays that intent to run the pattern comparison.
 */
package com.jaldaro.appprotector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.bellebex.protectpronew.Setting;
import com.jaldaro.appprotector.locks.LockScreen;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView.Cell;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNotificationManager;

/** MProfileService locks what the active profile locks when it comes to the top. */
@RunWith(RobolectricTestRunner.class)
public class LockingServiceTest {

	private static final String LOCKED = "com.android.settings"; // in the Home profile from the first run
	/**
	 * The correct pattern: setUp stores its SHA-1 as the lock key, and unlock draws it by clicking
	 * these row and column cells.
	 */
	private static final List<Cell> PATTERN = List.of(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 2), Cell.of(2, 1));

	private Application app;
	private Setting setter;
	private SharedPreferences prefs;
	private ServiceController<MProfileService> service;
	/**
	 * The latest LockScreen intent seen by started(); a tick that starts no LockScreen leaves it
	 * holding the previous one.
	 */
	private Intent lock;
	/**
	 * Raised before each startCommand so every delivered start gets a new id, as the system gives
	 * them.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setter = new Setting(app);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With the cached helper dropped, getHelper below runs the first-run setup again on this
		// test's database.
		ProfileListActivityTest.forgetDatabase();
		ProfilesTest.install(LOCKED);
		ProfilesTest.install("com.example.free");
		GlobalState.getHelper(app); // first run, as InitializeActivity does it
		// Fills GlobalState.STATE with the activities to lock before the service is created, so
		// its first check can see them.
		GlobalState.STATE.loadMyActivitiesToLock(GlobalState.STATE.getProfileDB());
		GlobalState.STATE.getProfileDB().setActive(0);
		setter.setLockKey(LockPatternUtils.patternToSha1(PATTERN));
		setter.setLockMethod(LockScreen.LockMethod.PATTERN);
		prefs.edit().putBoolean("unlockstatus_enable", true).commit();
		service = Robolectric.buildService(MProfileService.class, new Intent(app, MProfileService.class))
				.create().startCommand(0, ++startId);
	}

	@Test
	public void locksUntilTheRightPatternAndAgainOnNotificationTapOrScreenOn() throws Exception {
		// No profile locks this package, so nothing starts and the string is empty.
		assertEquals("", tick("com.example.free/.Main"));
		assertEquals("LockScreen ", tick(LOCKED + "/.Main"));
		// The lock intent carries the package, the stored key and the lock method.
		assertEquals(LOCKED, lock.getStringExtra(LockScreen.KEY_PKG_NAME));
		assertEquals(setter.getLockKey(), lock.getStringExtra(LockScreen.KEY_LOCK_KEY));
		assertEquals(LockScreen.LockMethod.PATTERN, lock.getSerializableExtra(LockScreen.KEY_LOCK_METHOD));

		// unlock drains the lock and pattern starts itself, so an empty result means nothing else
		// started, in particular no home intent.
		assertEquals("", unlock(PATTERN));
		// Notification 1 appears only after the unlock; its content intent is used below to
		// relock.
		Notification unlocked = notifications().getNotification(1);
		assertNotNull(unlocked);
		assertEquals("", tick(LOCKED + "/.Main")); // free while it stays on top

		unlocked.contentIntent.send(); // the tap asks the service to relock
		// send() only records a service start; deliver hands it to the running service, which then
		// drops the notification, and the next check locks again.
		deliver();
		assertNull(notifications().getNotification(1));
		assertEquals("LockScreen ", tick(LOCKED + "/.Main"));

		unlock(PATTERN);
		assertEquals("", tick(LOCKED + "/.Main"));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Idling lets the receiver handle the broadcast, and deliver then forwards any service
		// start it caused.
		shadowOf(Looper.getMainLooper()).idle();
		deliver();
		assertEquals("LockScreen home ", tick(LOCKED + "/.Main")); // home first, then the next check locks
	}

	@Test
	public void delayedRelockSelfLockWrongPatternAndTurningOff() throws Exception {
		// Turning off "always_enable" and turning on "delay_relock_enable" makes an unlock outlast
		// the first check; update and deliver pass the change to the running service.
		prefs.edit().putBoolean("always_enable", false).putBoolean("delay_relock_enable", true).commit();
		MProfileService.update(app);
		deliver();
		tick(LOCKED + "/.Main");
		unlock(PATTERN);
		assertEquals("", tick(LOCKED + "/.Main"));
		// Moving the stored unlock time six minutes back makes the relock delay count as passed,
		// so the test does not wait in real time.
		prefs.edit().putLong("unlocktime", prefs.getLong("unlocktime", 0) - 6 * 60 * 1000).commit(); // 6 minutes on
		assertEquals("LockScreen ", tick(LOCKED + "/.Main"));

		// the app's own screens are on the self-lock list; a wrong pattern (5 tries) goes home
		assertEquals("LockScreen ", tick(app.getPackageName() + "/" + ProfileListActivity.class.getName()));
		assertEquals(app.getPackageName(), lock.getStringExtra(LockScreen.KEY_PKG_NAME));
		// unlock redraws this wrong pattern until the pattern screen finishes, and the lock screen
		// then sends the user home, the only start it reports.
		assertEquals("home ", unlock(List.of(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 2))));

		setter.setEnable(false);
		MProfileService.update(app);
		deliver();
		// Turning protection off and delivering the update makes the service stop itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/** Puts the activity on top, lets the interval check run, and returns what was started. */
	private String tick(String top) {
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = ComponentName.unflattenFromString(top);
		// setTasks replaces the shadow's list, so the check sees this one task on top.
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(List.of(task));
		// Advances the looper clock by 400 ms, which runs any delayed check the service posted
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return started();
	}

	/** The activities started since the last look, latest first, as "home" or their class's simple name. */
	private String started() {
		StringBuilder names = new StringBuilder();
		// Drains every recorded start, so the next call sees only new ones.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			if (i.hasCategory(Intent.CATEGORY_HOME)) {
				names.append("home ");
			} else if (!names.toString().endsWith("LockScreen ")) { // one per check
				// The regex strips everything up to the last dot, so
				// "com.jaldaro.appprotector.locks.LockScreen" becomes "LockScreen".
				names.append(i.getComponent().getClassName().replaceAll(".*\\.", "")).append(' ');
				lock = i;
			}
		}
		return names.toString();
	}

	/** Runs the last LockScreen with the stand-in pattern screen; returns what it started besides them. */
	private String unlock(List<Cell> pattern) throws Exception {
		// One check runs with the lock screen itself in front, as it would be on a device.
		tick(app.getPackageName() + "/" + LockScreen.class.getName());
		Activity lockScreen = Robolectric.buildActivity(LockScreen.class, lock).setup().get();
		IntentForResult compare = shadowOf(lockScreen).getNextStartedActivityForResult();
		Activity patternScreen = Robolectric.buildActivity(LockPatternActivity.class, compare.intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) patternScreen.findViewById(android.R.id.content)).getChildAt(0);
		// A wrong pattern does not finish the screen at once, so the loop redraws until it
		// finishes, either on a match or when the tries run out.
		while (!patternScreen.isFinishing()) {
			for (Cell cell : pattern) {
				((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(cell.row)).getChildAt(cell.column).performClick();
			}
			root.getChildAt(2).performClick();
		}
		// Clears the starts so far, so the returned string holds only what the result itself
		// caused.
		started();
		shadowOf(lockScreen).receiveResult(compare.intent, shadowOf(patternScreen).getResultCode(), null);
		assertTrue(lockScreen.isFinishing());
		deliver();
		return started();
	}

	/** Hands the service the starts the app asked for, as the system does. */
	private void deliver() {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			// withIntent swaps the intent, and startCommand calls onStartCommand on the same
			// service instance.
			service.withIntent(i).startCommand(0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowNotificationManager notifications() {
		// The shadow returns posted notifications by id, or null once one is cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
	}
}
