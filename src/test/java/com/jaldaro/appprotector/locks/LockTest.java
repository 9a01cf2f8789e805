/*
 * Robolectric tests of the password lock and its recovery; each activity is built from the intent
 * the previous one started, and results are passed back by hand with receiveResult. The first test
 * sets a new password through LockScreen's change mode and ChoosePasswordActivity, then fails
 * three times in ComparePasswordActivity and checks that LockScreen next starts the launcher set
 * up by MAskTest.twoLaunchers. The second test starts recovery from "Forgot password?", answers
 * the security question, sets a new key and checks that the old key is refused. It then repeats
 * the forgot path from the pattern screen and checks that recovery stops when no question is set.
 * Keys are typed on the keypad views, which are looked up by resource name.
 */
package com.jaldaro.appprotector.locks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.protectpronew.MAskTest;
import com.bellebex.protectpronew.Setting;
import com.jaldaro.appprotector.ProfileListActivity;
import com.jaldaro.appprotector.ProfileListActivityTest;
import com.jaldaro.appprotector.recovery.AccessRecoveryActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The password lock and recovery, through LockScreen as the service, the profile list and lock settings open it. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * Shares stored preferences with the activities under test, so values set here decide what
	 * they show and check.
	 */
	private final Setting settings = new Setting(RuntimeEnvironment.getApplication());

	@Test
	public void passwordLock() {
		// With the password method set, LockScreen starts the password screens and not the pattern
		// one.
		settings.setLockMethod(LockScreen.LockMethod.PASSWORD);
		// "Change password" of the lock settings: LockScreen with the change_key extra
		LockScreen change = build(LockScreen.class, new Intent(RuntimeEnvironment.getApplication(), LockScreen.class)
				.putExtra("change_key", "change"));
		// In change mode LockScreen starts ChoosePasswordActivity for a result.
		IntentForResult chooseIntent = shadowOf(change).getNextStartedActivityForResult();
		ChoosePasswordActivity choose = build(ChoosePasswordActivity.class, chooseIntent.intent);
		// After three digits and OK the title still asks for a new password; after one more digit
		// and OK it asks for confirmation, and a differing confirmation of 5678 sends it back to
		// the first prompt.
		press(choose, "123OK");
		assertEquals("Enter a new password", choose.title.getText().toString());
		press(choose, "4OK");
		assertEquals("Confirm the password", choose.title.getText().toString());
		press(choose, "5678OK");
		assertEquals("Enter a new password", choose.title.getText().toString());
		// The same "ab12" is put straight into the display twice, once as the new key and once as
		// its confirmation, and the screen stays open until the second OK.
		for (int i = 0; i < 2; i++) {
			assertFalse(choose.isFinishing());
			choose.display.setText("ab12");
			press(choose, "OK");
		}
		// Handing the chooser's result to LockScreen makes it store the key and report
		// RES_SUCCESS.
		shadowOf(change).receiveResult(chooseIntent.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("ab12", settings.getLockKey());
		assertEquals(LockScreen.RES_SUCCESS, shadowOf(change).getResultCode());

		LockScreen lock = openLock();
		// For the password method LockScreen starts ComparePasswordActivity for a result.
		Intent compareIntent = shadowOf(lock).getNextStartedActivityForResult().intent;
		ComparePasswordActivity compare = build(ComparePasswordActivity.class, compareIntent);
		assertEquals(View.GONE, compare.keypad0.getVisibility());
		// Each wrong try clears the display and shows the error title, and after the third the
		// screen finishes with result code 2.
		for (int i = 1; i <= 3; i++) {
			assertFalse(compare.isFinishing());
			assertEquals("", compare.display.getText().toString());
			compare.display.setText("zzzz");
			press(compare, "OK");
			assertEquals("Wrong password", compare.title.getText().toString());
		}
		assertTrue(compare.isFinishing());
		assertEquals(2, shadowOf(compare).getResultCode());
		ComponentName chosen = MAskTest.twoLaunchers(); // the wrong key goes to the default launcher
		// The compare result goes back to LockScreen, which then starts the launcher instead of
		// opening the app.
		shadowOf(lock).receiveResult(compareIntent, shadowOf(compare).getResultCode(), null);
		assertEquals(chosen, shadowOf(lock).getNextStartedActivity().getComponent());
	}

	@Test
	public void forgotPasswordRecovery() throws Exception {
		settings.setFirstRun(false);
		settings.setSecurityQuestion("Pet?");
		settings.setSecurityAnswer("Rex");
		settings.setLockMethod(LockScreen.LockMethod.PASSWORD);
		settings.setLockKey("2580");
		ActivityController<ProfileListActivity> list = ProfileListActivityTest.launch();
		settings.setEnable(false); // protection off: the app's own screens ask for the key when resumed
		// A pause and resume runs that check, and ProfileListActivityTest.open builds the
		// LockScreen that the list starts.
		list.pause().resume();
		ActivityController<LockScreen> lock = ProfileListActivityTest.open(list.get(), LockScreen.class);
		IntentForResult compare = shadowOf(lock.get()).getNextStartedActivityForResult();
		ComparePasswordActivity passwordScreen = build(ComparePasswordActivity.class, compare.intent);
		((ViewGroup) passwordScreen.title.getParent()).getChildAt(1).performClick(); // Forgot password?
		// The recovery intent is kept for later, and the pending starts are cleared so the null
		// check below sees only what LockScreen starts itself.
		Intent recoveryIntent = shadowOf(passwordScreen).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		ProfileListActivityTest.returnTo(lock, passwordScreen);
		assertTrue(lock.get().isFinishing());
		assertNull("no home screen over the recovery", shadowOf(lock.get()).getNextStartedActivity());
		ProfileListActivityTest.returnTo(list, lock.get());

		AccessRecoveryActivity recovery = build(AccessRecoveryActivity.class, recoveryIntent);
		// The question sits in the first child of the recovery layout and the answer field in the
		// second.
		assertEquals("Pet?", ((TextView) layout(recovery).getChildAt(0)).getText().toString());
		answer(recovery, "Cat");
		assertEquals("Wrong answer, try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(recovery.isFinishing());
		// The stored answer "Rex" matches " rex ", so spaces around the answer and letter case do
		// not matter.
		answer(recovery, " rex ");
		// A correct answer starts LockScreen for a result so that a new key can be set.
		IntentForResult changeIntent = shadowOf(recovery).getNextStartedActivityForResult();
		LockScreen change = build(LockScreen.class, changeIntent.intent);
		IntentForResult create = shadowOf(change).getNextStartedActivityForResult();
		ChoosePasswordActivity choose = build(ChoosePasswordActivity.class, create.intent);
		// One string types both the key and its confirmation.
		press(choose, "3690OK3690OK");
		shadowOf(change).receiveResult(create.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("3690", settings.getLockKey());
		shadowOf(recovery).receiveResult(changeIntent.intent, shadowOf(change).getResultCode(), null);
		assertTrue(recovery.isFinishing());

		// opened again, the app asks for the key: the new password opens it, the old one no longer does
		list = Robolectric.buildActivity(ProfileListActivity.class, list.getIntent()).setup();
		lock = ProfileListActivityTest.open(list.get(), LockScreen.class);
		passwordScreen = build(ComparePasswordActivity.class, shadowOf(lock.get()).getNextStartedActivityForResult().intent);
		// "2580", the key from before recovery, is refused, and "3690" is typed after it.
		press(passwordScreen, "2580OK3690");
		assertEquals("Wrong password", passwordScreen.title.getText().toString());
		ProfileListActivityTest.returnTo(lock, passwordScreen);
		ProfileListActivityTest.returnTo(list, lock.get());
		assertFalse(list.get().isFinishing());
		assertTrue(settings.isFree());

		// the pattern screen's "forgot" ends the lock screen the same way
		settings.setLockMethod(LockScreen.LockMethod.PATTERN);
		LockScreen patternLock = openLock();
		// For the pattern method LockScreen starts LockPatternActivity with a plain start and not
		// for a result.
		Intent pattern = shadowOf(patternLock).getNextStartedActivity();
		LockPatternActivity patternScreen = build(LockPatternActivity.class, pattern);
		click(patternScreen, "Forgot pattern?");
		assertEquals(AccessRecoveryActivity.class.getName(), shadowOf(patternScreen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The pattern screen's result makes LockScreen finish without starting anything else, as
		// the forgot path did for the password.
		shadowOf(patternLock).receiveResult(pattern, shadowOf(patternScreen).getResultCode(), null);
		assertTrue(patternLock.isFinishing());
		assertNull(shadowOf(patternLock).getNextStartedActivity());

		// With no question set, recovery finishes at once and a toast explains why.
		settings.setSecurityQuestion("");
		assertTrue(build(AccessRecoveryActivity.class, recoveryIntent).isFinishing());
		assertEquals("Recovery needs a security question. Set one in Lock settings.", ShadowToast.getTextOfLatestToast());
	}

	/** LockScreen as MProfileService shows it for a locked package. */
	private LockScreen openLock() {
		// The lock_key extra carries the currently stored key.
		return build(LockScreen.class, new Intent(RuntimeEnvironment.getApplication(), LockScreen.class)
				.putExtra("pkg_name", "com.android.mms").putExtra("lock_key", settings.getLockKey()));
	}

	private static <T extends Activity> T build(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Taps digit keys, and "OK" as command 2. */
	private static void press(BasePinActivity pin, String keys) {
		// The pattern splits after every digit and around each "OK", so "2580OK3690" becomes 2, 5,
		// 8, 0, OK, 3, 6, 9, 0; digits map to the enterpin_keypad_<digit>_container views.
		for (String key : keys.split("(?<=\\d)|(?=OK)|(?<=OK)")) {
			(key.equals("OK") ? pin.keypadCommand2 : pin.findViewById(pin.getResources()
					.getIdentifier("enterpin_keypad_" + key + "_container", "id", pin.getPackageName()))).performClick();
		}
	}

	private static ViewGroup layout(Activity activity) {
		// The first child of the content view is the activity's root layout, and the helpers below
		// depend on the order of its children.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void answer(AccessRecoveryActivity recovery, String text) {
		((EditText) layout(recovery).getChildAt(1)).setText(text);
		// The confirm button is the one whose label equals the platform OK string.
		click(recovery, recovery.getString(android.R.string.ok));
	}

	private static void click(Activity activity, String text) {
		ViewGroup layout = layout(activity);
		// Every TextView child whose text matches exactly is clicked; if none matches, nothing is
		// clicked and no error is raised.
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		// Idling afterwards lets starts and toasts posted by the click take place.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
