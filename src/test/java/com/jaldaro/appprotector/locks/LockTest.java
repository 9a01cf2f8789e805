package com.jaldaro.appprotector.locks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.protectpronew.Setting;
import com.jaldaro.appprotector.recovery.AccessRecoveryActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Job 11 (password lock) and job 12 (recovery), through LockScreen as the service and lock settings open it. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	private final Setting settings = new Setting(RuntimeEnvironment.getApplication());

	@Test
	public void passwordLock() {
		settings.setLockMethod(LockScreen.LockMethod.PASSWORD);
		// "Change password" of the lock settings: LockScreen with the change_key extra
		LockScreen change = build(LockScreen.class, new Intent(RuntimeEnvironment.getApplication(), LockScreen.class)
				.putExtra("change_key", "change"));
		IntentForResult chooseIntent = shadowOf(change).getNextStartedActivityForResult();
		ChoosePasswordActivity choose = build(ChoosePasswordActivity.class, chooseIntent.intent);
		press(choose, "123OK");
		assertEquals("Enter a new password", choose.title.getText().toString());
		press(choose, "4OK");
		assertEquals("Confirm the password", choose.title.getText().toString());
		press(choose, "5678OK");
		for (int i = 0; i < 2; i++) {
			assertFalse(choose.isFinishing());
			choose.display.setText("ab12");
			press(choose, "OK");
		}
		shadowOf(change).receiveResult(chooseIntent.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("ab12", settings.getLockKey());
		assertEquals(LockScreen.RES_SUCCESS, shadowOf(change).getResultCode());

		ComparePasswordActivity compare = build(ComparePasswordActivity.class,
				shadowOf(openLock()).getNextStartedActivityForResult().intent);
		assertEquals(View.GONE, compare.keypad0.getVisibility());
		for (int i = 1; i <= 3; i++) {
			assertFalse(compare.isFinishing());
			assertEquals("", compare.display.getText().toString());
			compare.display.setText("zzzz");
			press(compare, "OK");
			assertEquals("Wrong password", compare.title.getText().toString());
		}
		assertTrue(compare.isFinishing());
		assertEquals(2, shadowOf(compare).getResultCode());

		compare = build(ComparePasswordActivity.class, shadowOf(openLock()).getNextStartedActivityForResult().intent);
		((ViewGroup) compare.title.getParent()).getChildAt(1).performClick();
		assertEquals(AccessRecoveryActivity.class.getName(),
				shadowOf(compare).getNextStartedActivity().getComponent().getClassName());
		compare.display.setText("ab1");
		compare.display.append("2");
		assertEquals(ComparePasswordActivity.RES_SUCCESS, shadowOf(compare).getResultCode());
	}

	@Test
	public void forgotPatternRecovery() {
		settings.setSecurityQuestion("Pet?");
		settings.setSecurityAnswer("Rex");
		settings.setLockKey("forgotten");
		LockScreen lock = openLock();
		Intent compare = shadowOf(lock).getNextStartedActivity();
		LockPatternActivity patternScreen = build(LockPatternActivity.class, compare);
		click(patternScreen, "Forgot pattern?");
		Intent recoveryIntent = shadowOf(patternScreen).getNextStartedActivity();
		shadowOf(lock).receiveResult(compare, shadowOf(patternScreen).getResultCode(), null);
		assertTrue(lock.isFinishing());
		assertNull("no home screen over the recovery", shadowOf(lock).getNextStartedActivity());

		AccessRecoveryActivity recovery = build(AccessRecoveryActivity.class, recoveryIntent);
		assertEquals("Pet?", ((TextView) layout(recovery).getChildAt(0)).getText().toString());
		answer(recovery, "Cat");
		assertEquals("Wrong answer, try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(recovery.isFinishing());
		answer(recovery, " rex ");
		IntentForResult changeIntent = shadowOf(recovery).getNextStartedActivityForResult();
		LockScreen change = build(LockScreen.class, changeIntent.intent);
		IntentForResult create = shadowOf(change).getNextStartedActivityForResult();
		LockPatternActivity createScreen = build(LockPatternActivity.class, create.intent);
		draw(createScreen, "Continue");
		draw(createScreen, "Confirm");
		shadowOf(change).receiveResult(create.intent, shadowOf(createScreen).getResultCode(), shadowOf(createScreen).getResultIntent());
		assertNotEquals("forgotten", settings.getLockKey());
		shadowOf(recovery).receiveResult(changeIntent.intent, shadowOf(change).getResultCode(), null);
		assertTrue(recovery.isFinishing());

		// the new key opens the lock
		lock = openLock();
		IntentForResult pattern = shadowOf(lock).getNextStartedActivityForResult();
		draw(patternScreen = build(LockPatternActivity.class, pattern.intent), "Continue");
		shadowOf(lock).receiveResult(pattern.intent, shadowOf(patternScreen).getResultCode(), null);
		assertTrue(settings.isFree());

		settings.setSecurityQuestion("");
		assertTrue(build(AccessRecoveryActivity.class, recoveryIntent).isFinishing());
		assertEquals("Recovery needs a security question. Set one in Lock settings.", ShadowToast.getTextOfLatestToast());
	}

	/** LockScreen as MProfileService shows it for a locked package. */
	private LockScreen openLock() {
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
		for (String key : keys.split("(?<=\\d)|(?=OK)")) {
			(key.equals("OK") ? pin.keypadCommand2 : pin.findViewById(pin.getResources()
					.getIdentifier("enterpin_keypad_" + key + "_container", "id", pin.getPackageName()))).performClick();
		}
	}

	private static ViewGroup layout(Activity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void answer(AccessRecoveryActivity recovery, String text) {
		((EditText) layout(recovery).getChildAt(1)).setText(text);
		click(recovery, recovery.getString(android.R.string.ok));
	}

	/** Taps the first row and the middle cell of the pattern grid, then the given button. */
	private static void draw(LockPatternActivity screen, String button) {
		ViewGroup grid = (ViewGroup) layout(screen).getChildAt(1);
		for (int[] cell : new int[][] { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 1 } }) {
			((ViewGroup) grid.getChildAt(cell[0])).getChildAt(cell[1]).performClick();
		}
		click(screen, button);
	}

	private static void click(Activity activity, String text) {
		ViewGroup layout = layout(activity);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
