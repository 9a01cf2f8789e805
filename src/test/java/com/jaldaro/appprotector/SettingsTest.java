/*
 * Robolectric tests that reach the settings screens the way a user would: the profile list is
 * launched, its InitializeActivity is run until it finishes, its result is handed back, and a menu
 * tap gives the intent that opens the screen. One test changes general preferences under a French
 * and then an unknown default locale, checks which help page each dialog loads, and confirms that
 * the ask screen accepts the newly set password. The other drives the lock settings screen through
 * stealth mode, the email, security question edits and a switch of the lock method, passing
 * results between activities by hand. Every helper runs the main looper after acting, so that
 * queued work has landed before the next assertion.
 */
package com.jaldaro.appprotector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.bellebex.protectpronew.MAsk;
import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;
import com.bellebex.protectpronew.Shown;
import com.jaldaro.appprotector.locks.ChoosePasswordActivity;
import com.jaldaro.appprotector.locks.LockScreen;

import group.pals.android.lib.ui.lockpattern.prefs.DisplayPrefs;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

/** The profile list's "Settings" and "Lock settings" menu items and their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Reads back what the screens write, which the assertions after each click depend on.
	 */
	private final Setting settings = new Setting(RuntimeEnvironment.getApplication());

	@Test
	public void settingsChangeWhatServicesRead() throws Exception {
		// The intent is taken from the menu and not built here, so the test also checks that the
		// menu item targets SettingsActivity.
		Intent intent = fromMenu(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// With no permanent menu key the action bar shows an overflow button, which is where the
		// later overflowItem call finds "Help".
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		// The default locale is process-wide, so it is saved here and restored in finally, where
		// it cannot leak into later tests.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.FRENCH);
			SettingsActivity french = build(SettingsActivity.class, intent);
			// The option reads true before the click, and one tap on the always_enable row turns
			// it off.
			assertTrue(settings.isAlwaysLock());
			clickPreference(french, "always_enable");
			assertFalse(settings.isAlwaysLock());
			// This opens the password2 edit dialog; the text typed next is confirmed with the
			// positive button, and it is the key that MAsk checks at the end.
			clickPreference(french, "password2");
			((EditTextPreference) french.findPreference("password2")).getEditText().setText("4321");
			button(DialogInterface.BUTTON_POSITIVE);
			clickPreference(french, "help_mode");
			// Under the French locale the page comes from the fr asset folder.
			assertEquals("file:///android_asset/fr/pref_mode.html", shownPage());

			// This locale has no asset folder of its own, and the next two asserts show the pages
			// loading from the asset root instead.
			Locale.setDefault(new Locale("xx"));
			SettingsActivity other = build(SettingsActivity.class, intent);
			clickPreference(other, "help_widget");
			assertEquals("file:///android_asset/pref_widget.html", shownPage());
			Shown.overflowItem(other, "Help");
			assertEquals("file:///android_asset/pref_help.html", shownPage());
		} finally {
			Locale.setDefault(before);
		}

		// The ask screen takes its package from the pkg extra and finishes only when the field
		// holds the password set above, so "8888" leaves it open and "4321" closes it.
		MAsk ask = build(MAsk.class, new Intent(RuntimeEnvironment.getApplication(), MAsk.class).putExtra("pkg", "com.android.mms"));
		EditText password = ask.findViewById(R.id.ask_edit);
		password.setText("8888");
		assertFalse(ask.isFinishing());
		password.setText("4321");
		assertTrue(ask.isFinishing());
	}

	@Test
	public void lockSettingsSwitchMethodAndRecovery() throws Exception {
		// The value is written straight to the default shared preferences, so the email row shows
		// it as its summary when the screen opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("email", "me@example.com").commit();
		settings.setSecurityQuestion("Pet?");
		settings.setSecurityAnswer("Rex");
		Intent intent = fromMenu(R.id.action_lock_settings);
		assertEquals(LockSettingsPreferencesActivity.class.getName(), intent.getComponent().getClassName());
		// The controller is kept so that the screen can be fetched again after the lock-method
		// results come back.
		ActivityController<LockSettingsPreferencesActivity> controller =
				Robolectric.buildActivity(LockSettingsPreferencesActivity.class, intent).setup();
		LockSettingsPreferencesActivity screen = controller.get();
		// Nothing in this test has set a method, and the summary reads Pattern.
		assertEquals("Pattern", screen.findPreference("lock_method_string").getSummary().toString());

		// Each tap on this row flips stealth mode, as read through DisplayPrefs.
		clickPreference(screen, "pref_key_pattern_visible");
		assertTrue(DisplayPrefs.isStealthMode(screen));
		clickPreference(screen, "pref_key_pattern_visible");
		assertFalse(DisplayPrefs.isStealthMode(screen));

		assertEquals("me@example.com", screen.findPreference("email").getSummary().toString());
		clickPreference(screen, "email");
		((EditTextPreference) screen.findPreference("email")).getEditText().setText("new@example.com");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("new@example.com", screen.findPreference("email").getSummary().toString());

		DialogPreference question = (DialogPreference) screen.findPreference("pref_key_security_question");
		assertEquals("Pet?", question.getSummary().toString());
		// The positive button stores both fields; the second edit is dismissed with the negative
		// button, so the stored pair and the summary stay at Town?/Paris.
		answerQuestion(screen, "Town?", "Paris", DialogInterface.BUTTON_POSITIVE);
		answerQuestion(screen, "Other?", "No", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Town?", settings.getSecurityQuestion());
		assertEquals("Paris", settings.getSecurityAnswer());
		assertEquals("Town?", question.getSummary().toString());

		// cancelled new key: method kept, toast; made key: method changes
		for (int result : new int[] { Activity.RESULT_CANCELED, ChoosePasswordActivity.RES_SUCCESS }) {
			clickPreference(screen, "lock_method_string");
			// Item 1 of the method list starts LockScreen for a result, and LockScreen in turn
			// starts ChoosePasswordActivity; the success pass shows that this item is the password
			// method.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			idle();
			IntentForResult lockIntent = shadowOf(screen).getNextStartedActivityForResult();
			LockScreen lock = build(LockScreen.class, lockIntent.intent);
			IntentForResult choose = shadowOf(lock).getNextStartedActivityForResult();
			assertEquals(ChoosePasswordActivity.class.getName(), choose.intent.getComponent().getClassName());
			// The chosen result is fed to LockScreen by hand, and LockScreen's own result code is
			// then passed on to the settings screen, the way a real activity stack would return
			// them.
			shadowOf(lock).receiveResult(choose.intent, result,
					new Intent().putExtra(ChoosePasswordActivity.EXTRA_PASSWORD, "1357"));
			shadowOf(screen).receiveResult(lockIntent.intent, shadowOf(lock).getResultCode(), null);
			idle();
			if (result == Activity.RESULT_CANCELED) {
				assertEquals(screen.getString(R.string.lock_method_password_failure), ShadowToast.getTextOfLatestToast());
				assertEquals(LockScreen.LockMethod.PATTERN, settings.getLockMethod());
			}
		}
		// The method becomes password only after the second pass, the RES_SUCCESS one.
		assertEquals(LockScreen.LockMethod.PASSWORD, settings.getLockMethod());
		screen = controller.get();
		assertEquals("Password", screen.findPreference("lock_method_string").getSummary().toString());
		// The row with no key starts LockScreen with a plain start, not for a result, and that
		// LockScreen then asks ChoosePasswordActivity for a new key.
		clickPreference(screen, null);
		LockScreen change = build(LockScreen.class, shadowOf(screen).getNextStartedActivity());
		assertEquals(ChoosePasswordActivity.class.getName(),
				shadowOf(change).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Opens the profile list from the launcher, past its initialization, and taps a menu item. */
	private Intent fromMenu(int itemId) throws InterruptedException {
		settings.setFirstRun(false);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), ProfileListActivity.class);
		ProfileListActivity list = build(ProfileListActivity.class, launch);
		IntentForResult init = shadowOf(list).getNextStartedActivityForResult();
		InitializeActivity initialize = build(InitializeActivity.class, init.intent);
		// The loop waits at most 300 × 100 ms = 30 s, running the main looper after each sleep so
		// anything posted to it runs, and it stops as soon as the activity is finishing.
		for (int i = 0; i < 300 && !initialize.isFinishing(); i++) {
			Thread.sleep(100);
			idle();
		}
		// InitializeActivity's result code is delivered to the list as its activity result, and
		// only after that is the menu tapped.
		shadowOf(list).receiveResult(init.intent, shadowOf(initialize).getResultCode(), null);
		idle();
		shadowOf(list).clickMenuItem(itemId);
		// The menu item starts its screen for a result; the intent is returned unbuilt so the
		// caller can check its target.
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}

	private static <T extends Activity> T build(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume, and idling afterwards lets
		// anything posted during those steps run.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		// Runs every task queued on the main looper, so dialogs, toasts and results posted by a
		// click are in place before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the preference row with this key (null: the first row without a key). */
	private static void clickPreference(PreferenceActivity screen, String key) {
		// Rows are matched by key and not by position, and the first match wins.
		ListAdapter adapter = screen.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			String rowKey = ((Preference) adapter.getItem(i)).getKey();
			if (key == null ? rowKey == null : key.equals(rowKey)) {
				// Clicking the list position goes through PreferenceActivity's own row handling,
				// which opens a preference's dialog or toggles its checkbox.
				screen.getListView().performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	private static void button(int which) {
		// This acts only on the most recent dialog, so it must come right after the click that
		// opened that dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private static String shownPage() {
		// Help dialogs show a WebView as their custom view, and its shadow records the last URL
		// loaded.
		WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		return shadowOf(page).getLastLoadedUrl();
	}

	/**
	 * Opens the question dialog, fills in both fields and closes it with the given button, which
	 * decides whether the new pair is saved.
	 */
	private static void answerQuestion(PreferenceActivity screen, String question, String answer, int which) {
		clickPreference(screen, "pref_key_security_question");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.set_security_question)).setText(question);
		((EditText) dialog.findViewById(R.id.set_security_answer)).setText(answer);
		button(which);
	}
}
