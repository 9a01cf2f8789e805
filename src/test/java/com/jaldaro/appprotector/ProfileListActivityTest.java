/*
 * Runs ProfileListActivity from a launcher intent through its startup chain under Robolectric.
 * launch waits until InitializeActivity has loaded the apps; open and returnTo then play the
 * system's part, building each activity that was started for a result and handing its result back.
 * The tests cover the first run (profiles built from the installed packages and the older app's
 * database, the tutorial, a new pattern), migrating an old pattern or password, the protection
 * switch with its crouton, and the crouton that offers a security question. Every test begins with
 * the database helper dropped, AUTHENTICATING cleared and no crouton queued. The helpers are
 * static, so other tests in the package reuse them.
 */
package com.jaldaro.appprotector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;
import com.jaldaro.appprotector.locks.ComparePasswordActivity;
import com.jaldaro.appprotector.locks.LockScreen;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** First run, migration, the protection switch, the no-account crouton. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListActivityTest {

	/**
	 * Row and column pairs of the pattern drawn here; draw clicks them, and cells() turns them
	 * into the Cells whose SHA-1 is the expected key.
	 */
	private static final int[][] CELLS = { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 2, 2 } };
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Reads and writes the stored settings the activities use, so a test can set state before
	 * launch and check it after.
	 */
	private final Setting settings = new Setting(app);

	@Before
	public void freshProcess() throws Exception {
		// a new process: no shared database helper, no lock screen pending, no crouton queued
		forgetDatabase();
		// The flag is static, so a value left by an earlier test would carry over into this one.
		GlobalState.AUTHENTICATING = false;
		// The crouton library queues croutons statically; cancelling them keeps an earlier test's
		// message out of the withText lookups.
		Crouton.cancelAllCroutons();
	}

	@Test
	public void firstRunLoadsAppsMakesProfilesTutorialThenPattern() throws Exception {
		for (String pkg : new String[] { "com.android.settings", "com.android.mms", "com.example.notes" })
			ProfilesTest.install(pkg);
		// The older app's database; a package recorded there joins the Home profile on the first
		// run, next to settings.
		com.bellebex.protectpronew.DBHelper old = new com.bellebex.protectpronew.DBHelper(app);
		old.add("com.example.notes");
		old.close();
		ActivityController<ProfileListActivity> list = launch();

		GlobalState state = (GlobalState) app;
		// Home gets settings and the package from the older database, and Work gets mms; the
		// helper also checks each profile's name.
		assertEquals("[com.android.settings, com.example.notes]", packages(state.getProfileDB().get(0), "Home"));
		assertEquals("[com.android.mms]", packages(state.getProfileDB().get(1), "Work"));
		// The app's list screen is on the self-lock list, and LockScreen is not.
		ArrayList<String> selfLocked = GlobalState.getHelper(app).getGlobalLockedActivities();
		assertTrue(selfLocked.contains(ProfileListActivity.class.getName()));
		assertFalse(selfLocked.contains(LockScreen.class.getName()));
		assertFalse(app.getDatabasePath("process").exists());

		OverlayTutorial tutorial = open(list.get(), OverlayTutorial.class).get();
		View overlay = tutorial.findViewById(R.id.overlay_container);
		// Each tap on the overlay moves the tutorial on: after two taps the fourth text shows, and
		// the third tap finishes it.
		overlay.performClick();
		overlay.performClick();
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_text4).getVisibility());
		overlay.performClick();
		assertTrue(tutorial.isFinishing());
		returnTo(list, tutorial);

		// After the tutorial the list starts LockScreen, which asks to create a pattern because no
		// key is stored yet.
		ActivityController<LockScreen> lock = open(list.get(), LockScreen.class);
		LockPatternActivity pattern = open(lock.get(), LockPatternActivity.class).get();
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, pattern.getIntent().getAction());
		// Creating a pattern takes the same drawing twice: first with Continue, then with Confirm.
		draw(pattern, "Continue");
		draw(pattern, "Confirm");
		// Results go back in the reverse order of the starts: the pattern screen to LockScreen,
		// then LockScreen to the list.
		returnTo(lock, pattern);
		returnTo(list, lock.get());

		// The stored key equals the SHA-1 of the drawn cells, and protection and the switch are
		// both on.
		assertEquals(LockPatternUtils.patternToSha1(cells()), settings.getLockKey());
		assertTrue(settings.isEnable());
		assertTrue(((CompoundButton) list.get().findViewById(R.id.action_global_lock)).isChecked());
	}

	@Test
	public void oldPatternIsMigratedAskedForAndAnnounced() throws Exception {
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
		// The old "setpattern" and "pattern" preferences are migrated at launch, so LockScreen
		// compares against them instead of creating a new key.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setpattern", true)
				.putString("pattern", "00011122").commit();
		ActivityController<ProfileListActivity> list = launch();

		ActivityController<LockScreen> lock = open(list.get(), LockScreen.class);
		LockPatternActivity pattern = open(lock.get(), LockPatternActivity.class).get();
		assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, pattern.getIntent().getAction());
		draw(pattern, "Continue");
		// Drawing CELLS once gives RESULT_OK, which shows that the migrated key matches these four
		// cells.
		assertEquals(Activity.RESULT_OK, shadowOf(pattern).getResultCode());
		returnTo(lock, pattern);
		returnTo(list, lock.get());

		// In this case the tutorial follows the lock and finishes after two taps; the migration
		// message appears once it returns.
		OverlayTutorial tutorial = open(list.get(), OverlayTutorial.class).get();
		tutorial.findViewById(R.id.overlay_container).performClick();
		tutorial.findViewById(R.id.overlay_container).performClick();
		assertTrue(tutorial.isFinishing());
		returnTo(list, tutorial);
		assertNotNull(withText(list.get(), app.getString(R.string.pattern_migrated)));
		assertFalse(settings.getFirstRun());
	}

	@Test
	public void oldPasswordIsMigratedAndAskedFor() throws Exception {
		// An old "newpassword" preference switches the lock method to PASSWORD, and LockScreen
		// passes that password on to ComparePasswordActivity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("newpassword", "4321").commit();
		ActivityController<ProfileListActivity> list = launch();

		assertEquals(LockScreen.LockMethod.PASSWORD, settings.getLockMethod());
		ActivityController<LockScreen> lock = open(list.get(), LockScreen.class);
		Intent compare = shadowOf(lock.get()).getNextStartedActivityForResult().intent;
		assertEquals(ComparePasswordActivity.class.getName(), compare.getComponent().getClassName());
		assertEquals("4321", compare.getStringExtra(ComparePasswordActivity.EXTRA_PASSWORD));
	}

	@Test
	public void switchTurnsProtectionOffAndCroutonTurnsItOn() throws Exception {
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
		// Skips the first run and stores any key, so the list opens straight to its normal state.
		settings.setFirstRun(false);
		settings.setLockKey("key");
		ActivityController<ProfileListActivity> list = launch();
		String off = app.getString(R.string.protection_off);
		// While protection is on, the "protection off" crouton is absent.
		assertNull(withText(list.get(), off));

		list.get().findViewById(R.id.action_global_lock).performClick();
		settle();
		assertFalse(settings.isEnable());
		// The switch can cause several service starts; the loop skips them until it finds the one
		// with the "update" extra.
		Intent told = shadowOf(list.get()).getNextStartedService();
		while (told != null && !told.getBooleanExtra("update", false))
			told = shadowOf(list.get()).getNextStartedService();
		assertEquals(MProfileService.class.getName(), told.getComponent().getClassName());

		// Tapping the crouton turns protection back on and removes the crouton.
		tap(withText(list.get(), off));
		settle();
		assertTrue(settings.isEnable());
		assertNull(withText(list.get(), off));

		// with no key yet, turning on asks for a new one
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("lock_key").commit();
		// With the key removed, turning protection back on through the crouton opens LockScreen to
		// create a pattern, and the list starts nothing else for a result.
		list.get().findViewById(R.id.action_global_lock).performClick();
		settle();
		tap(withText(list.get(), off));
		LockScreen lock = open(list.get(), LockScreen.class).get();
		assertEquals(LockPatternActivity.class.getName(),
				shadowOf(lock).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertNull(shadowOf(list.get()).getNextStartedActivityForResult());
	}

	@Test
	public void noAccountCroutonOpensSecurityQuestion() throws Exception {
		settings.setFirstRun(false);
		settings.setLockKey("key");
		ActivityController<ProfileListActivity> list = launch();

		// No account was added, so the no-account crouton is shown; tapping it opens the security
		// question dialog.
		tap(withText(list.get(), app.getString(R.string.no_device_emails)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.set_security_question)).setText("Pet?");
		((EditText) dialog.findViewById(R.id.set_security_answer)).setText("Rex");
		// The positive button stores both fields, and the crouton goes away.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Pet?", settings.getSecurityQuestion());
		assertEquals("Rex", settings.getSecurityAnswer());
		assertNull(withText(list.get(), app.getString(R.string.no_device_emails)));
	}

	/** The database helper is one per process: a test that stands for a new process drops it. */
	public static void forgetDatabase() throws Exception {
		// DB is a private static field, so reflection clears it; the next getHelper call then
		// creates a new helper.
		Field db = GlobalState.class.getDeclaredField("DB");
		db.setAccessible(true);
		db.set(null, null);
	}

	/** Taps the launcher icon and lets InitializeActivity load the apps and hand its result back. */
	public static ActivityController<ProfileListActivity> launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), ProfileListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<ProfileListActivity> list = Robolectric.buildActivity(ProfileListActivity.class, intent)
				.setup();
		InitializeActivity init = open(list.get(), InitializeActivity.class).get();
		// InitializeActivity loads the apps on a background thread, so this loop sleeps and
		// settles up to 200 times (about 10 s); if it never finishes, the result-code check fails.
		for (int i = 0; i < 200 && !init.isFinishing(); i++) {
			Thread.sleep(50);
			settle();
		}
		assertEquals(InitializeActivity.RES_SUCCESS, shadowOf(init).getResultCode());
		returnTo(list, init);
		return list;
	}

	public static <T extends Activity> ActivityController<T> open(Activity starter, Class<T> type) {
		// Takes the oldest recorded start for a result, and checks that it targets the expected
		// class before building that activity.
		IntentForResult next = shadowOf(starter).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		ActivityController<T> started = Robolectric.buildActivity(type, next.intent).setup();
		settle();
		return started;
	}

	/** The child has finished: the starter gets its result and comes back to the front. */
	public static void returnTo(ActivityController<? extends Activity> starter, Activity child) throws Exception {
		// The starter is paused while the child runs; it receives the result and only then
		// resumes, the order in which a device calls onActivityResult and onResume.
		starter.pause();
		shadowOf(starter.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		starter.resume();
		settle();
		// The pause lets background work posted after resume reach the main looper, and the second
		// settle then runs it.
		Thread.sleep(100);
		settle();
	}

	private static void draw(Activity pattern, String button) {
		// The pattern view's children are its rows, and each row holds the cells in column order.
		LockPatternView grid = find(pattern.getWindow().getDecorView(), LockPatternView.class);
		for (int[] cell : CELLS)
			((ViewGroup) grid.getChildAt(cell[0])).getChildAt(cell[1]).performClick();
		// The button is found by its visible text, so "Continue" and "Confirm" pick the pattern
		// screen's current step.
		withText(pattern, button).performClick();
	}

	private static List<LockPatternView.Cell> cells() {
		List<LockPatternView.Cell> cells = new ArrayList<LockPatternView.Cell>();
		for (int[] cell : CELLS)
			cells.add(LockPatternView.Cell.of(cell[0], cell[1]));
		return cells;
	}

	private static String packages(Profile profile, String name) {
		assertEquals(name, profile.getName());
		List<String> packages = new ArrayList<String>();
		for (App app : profile.getLockedApps())
			packages.add(app.getPackageName());
		// Sorted so the database order does not matter, and toString gives the "[a, b]" form the
		// checks compare.
		java.util.Collections.sort(packages);
		return packages.toString();
	}

	/** A crouton is a view added to the activity's content: tap the clickable view around its text. */
	private static void tap(View view) {
		// Walks up from the text to the first ancestor with a click listener, which is the
		// crouton's own view.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	private static View withText(Activity activity, String text) {
		return withText(activity.getWindow().getDecorView(), text);
	}

	private static View withText(View view, String text) {
		// Depth-first search that returns the first TextView in child order whose whole text
		// matches, or null.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// The same depth-first walk, matching by type and returning the first instance found.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void settle() {
		// Runs every task that is due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
