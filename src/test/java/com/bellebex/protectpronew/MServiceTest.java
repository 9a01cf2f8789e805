/*
 * Drives MService under Robolectric by faking the foreground task through the shadowed
 * ActivityManager, then checks which lock screen, if any, the service starts. A package stored
 * through DBHelper must bring up MAsk when it reaches the top, and an unlisted one must not. With
 * the pattern preferences set, MAskPattern is asked for instead. Protection switched off through
 * Setting must make the service stop itself on its first command.
 */
package com.bellebex.protectpronew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MService asks for the old list's packages that come to the top. */
@RunWith(RobolectricTestRunner.class)
public class MServiceTest {

	/**
	 * Context for DBHelper, Setting, the shadowed ActivityManager and the queue of started
	 * activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void asksForOldListPackageOnTopOnly() throws InterruptedException {
		// Only com.android.settings is stored, so com.android.notes on top is the negative case.
		new DBHelper(app).add("com.android.settings");
		onTop("com.example.notes");
		Robolectric.buildService(MService.class, new Intent(app, MService.class)).create().startCommand(0, 1);
		// A second of looper time lets the service poll while notes is on top; a null start then
		// proves unlisted packages are left alone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(app).getNextStartedActivity());

		onTop("com.android.settings");
		Intent ask = asked();
		assertEquals(MAsk.class.getName(), ask.getComponent().getClassName());

		// commit writes both flags before the next poll reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setpattern", true)
				.putBoolean("usepattern", true).commit();
		assertEquals(MAskPattern.class.getName(), asked().getComponent().getClassName());

		// a forgotten password: after recovery the same package is asked for, and the new password frees it
		Intent again = MAskTest.recover(ask, "2468");
		assertEquals("com.android.settings", again.getStringExtra("pkg"));
		// Clears the earlier lock screens so the null check below sees only what this MAsk starts.
		shadowOf(app).clearNextStartedActivities();
		MAsk asking = Robolectric.buildActivity(MAsk.class, again).setup().get();
		((EditText) asking.findViewById(R.id.ask_edit)).setText("2468");
		// Setting the recovered password is enough to finish MAsk, with no button pressed.
		assertTrue(asking.isFinishing());
		assertNull("not Main", shadowOf(asking).getNextStartedActivity());
		assertFalse(new Setting(app).isDiffTask("com.android.settings")); // freed
	}

	@Test
	public void protectionOffStopsAtOnce() {
		new Setting(app).setEnable(false);
		MService service = Robolectric.buildService(MService.class, new Intent(app, MService.class)).create()
				.startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private void onTop(String pkg) {
		// Only the task's package is matched by these tests; the activity name is filler built
		// from it.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Start");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	/** The next lock screen asked for com.android.settings, past the 500 ms guard (on the wall clock). */
	private Intent asked() throws InterruptedException {
		// Drops earlier starts so the next started activity is the one this poll caused.
		shadowOf(app).clearNextStartedActivities();
		// The guard runs on real time, so 600 ms clears its 500 ms with 100 to spare; looper time
		// alone would not.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		Intent ask = shadowOf(app).getNextStartedActivity();
		assertEquals("com.android.settings", ask.getStringExtra("pkg"));
		return ask;
	}
}
