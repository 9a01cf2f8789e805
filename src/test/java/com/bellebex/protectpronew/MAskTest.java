package com.bellebex.protectpronew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jaldaro.appprotector.SettingsActivity;
import com.jaldaro.appprotector.locks.ChoosePasswordActivity;
import com.jaldaro.appprotector.recovery.AccessRecoveryActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** MAsk and the intro pages. */
@RunWith(RobolectricTestRunner.class)
public class MAskTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void passwordUnlocksToIntroThenMain() {
		Intent askIntent = fromEntryView();
		MAsk ask = Robolectric.buildActivity(MAsk.class, askIntent).setup().get();
		((EditText) ask.findViewById(R.id.ask_edit)).setText("8888");
		assertEquals(Intro.class.getName(), shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ask.isFinishing());

		// a password set in the settings replaces 8888; with "auto key" off only Yes checks it
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference password2 = settings.findPreference("password2");
		password2.getOnPreferenceChangeListener().onPreferenceChange(password2, "4321");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoKey", false).commit();
		MAsk next = Robolectric.buildActivity(MAsk.class, askIntent).setup().get();
		wrong(next, "8888");
		wrong(next, "");
		type(next, "4321");
		assertNull(shadowOf(next).getNextStartedActivity());
		next.findViewById(R.id.yes).performClick();
		assertEquals(Main.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());

		// another package: the unlock goes to MService and no screen of this app opens
		MAsk other = Robolectric.buildActivity(MAsk.class, new Intent(askIntent).putExtra("pkg", "com.android.mms")).setup().get();
		type(other, "4321");
		shadowOf(app).clearStartedServices();
		other.findViewById(R.id.yes).performClick();
		Intent unlock = shadowOf(other).getNextStartedService();
		assertEquals(MService.class.getName(), unlock.getComponent().getClassName());
		assertEquals("unlock", unlock.getStringExtra("stat"));
		assertNull(shadowOf(other).getNextStartedActivity());
		assertTrue(other.isFinishing());
	}

	@Test
	public void cancelAndBackGoHomeRecoverComesBack() {
		Intent askIntent = fromEntryView();
		MAsk cancelled = Robolectric.buildActivity(MAsk.class, askIntent).setup().get();
		cancelled.findViewById(R.id.cancel).performClick();
		assertHome(cancelled);
		MAsk back = Robolectric.buildActivity(MAsk.class, askIntent).setup().get();
		back.onBackPressed();
		assertHome(back);
		ComponentName chosen = twoLaunchers(); // several launchers: the default one
		MAsk twoHomes = Robolectric.buildActivity(MAsk.class, askIntent).setup().get();
		twoHomes.findViewById(R.id.cancel).performClick();
		assertEquals(chosen, shadowOf(twoHomes).getNextStartedActivity().getComponent());

		Intent again = recover(askIntent, "2468");
		assertEquals(app.getPackageName(), again.getStringExtra("pkg"));
		assertTrue(new Setting(app).checkPassword("2468"));
	}

	/** "recover" on the MAsk that askIntent opens, the right answer, then newPassword: the MAsk opened again. */
	static Intent recover(Intent askIntent, String newPassword) {
		Setting setter = new Setting(RuntimeEnvironment.getApplication());
		setter.setSecurityQuestion("Pet?");
		setter.setSecurityAnswer("Rex");
		MAsk ask = Robolectric.buildActivity(MAsk.class, askIntent).setup().get();
		ask.findViewById(R.id.btn_recover_password).performClick();
		IntentForResult recover = shadowOf(ask).getNextStartedActivityForResult();
		assertEquals(AccessRecoveryActivity.class.getName(), recover.intent.getComponent().getClassName());
		AccessRecoveryActivity recovery = Robolectric.buildActivity(AccessRecoveryActivity.class, recover.intent).setup().get();
		ViewGroup form = (ViewGroup) ((ViewGroup) recovery.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(1)).setText("rex");
		form.getChildAt(2).performClick();
		IntentForResult choose = shadowOf(recovery).getNextStartedActivityForResult();
		assertEquals(ChoosePasswordActivity.class.getName(), choose.intent.getComponent().getClassName());
		shadowOf(recovery).receiveResult(choose.intent, ChoosePasswordActivity.RES_SUCCESS,
				new Intent().putExtra(ChoosePasswordActivity.EXTRA_PASSWORD, newPassword));
		Intent again = shadowOf(recovery).getNextStartedActivity();
		assertEquals(MAsk.class.getName(), again.getComponent().getClassName());
		// one MAsk: it takes the place of one still below (MService's), or comes anew (EntryView's, gone)
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		return again;
	}

	@Test
	public void introPagesLeadToMainAndBack() {
		Class<?>[] pages = { Intro.class, Intro0.class, Intro1.class, Intro2.class, Intro3.class, Main.class };
		int[] pre = { 0, R.id.intro0_pre, R.id.intro1_pre, R.id.intro2_pre, R.id.intro3_pre };
		int[] next = { R.id.intro0_next, R.id.intro0_next, R.id.intro1_next, R.id.intro2_next, R.id.intro3_next };
		Intent intent = new Intent(app, Intro.class);
		for (int i = 0; i < 5; i++) {
			if (i > 0) {
				assertEquals(pages[i - 1].getName(), click(pages[i], intent, pre[i]).getComponent().getClassName());
			}
			intent = click(pages[i], intent, next[i]);
			assertEquals(pages[i + 1].getName(), intent.getComponent().getClassName());
		}
	}

	/** Two home apps, the first set as the default one; gives the default. */
	public static ComponentName twoLaunchers() {
		MainTest.addHome("org.chosen");
		MainTest.addHome("org.other");
		ComponentName chosen = new ComponentName("org.chosen", "org.chosen.Launcher");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		RuntimeEnvironment.getApplication().getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, chosen);
		return chosen;
	}

	/** The later-run EntryView's MAsk intent. */
	private Intent fromEntryView() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isfirst", false).commit();
		EntryView entry = Robolectric.buildActivity(EntryView.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(entry).getNextStartedActivity();
	}

	private static void type(MAsk ask, String text) {
		((EditText) ask.findViewById(R.id.ask_edit)).setText(text);
	}

	/** Yes with a wrong password: the dialog says what was typed; OK closes it. */
	private void wrong(MAsk ask, String text) {
		type(ask, text);
		ask.findViewById(R.id.yes).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ask_password_wrong1) + " " + text + app.getString(R.string.ask_password_wrong2),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isFinishing());
		assertEquals("", ((EditText) ask.findViewById(R.id.ask_edit)).getText().toString());
	}

	private static void assertHome(MAsk ask) {
		Intent home = shadowOf(ask).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ask.isFinishing());
	}

	/** Opens the page with intent, taps the button and gives the page it opened. */
	private static Intent click(Class<?> type, Intent intent, int button) {
		Activity page = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
		page.findViewById(button).performClick();
		assertTrue(page.isFinishing());
		return shadowOf(page).getNextStartedActivity();
	}
}
