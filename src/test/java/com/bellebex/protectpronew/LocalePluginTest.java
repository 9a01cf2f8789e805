package com.bellebex.protectpronew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.jaldaro.appprotector.GlobalState;
import com.jaldaro.appprotector.ProfileDB;
import com.jaldaro.appprotector.ProfileListActivityTest;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Locale plug-in; the test is the Locale host (not here): it edits a setting, then fires it. */
@RunWith(RobolectricTestRunner.class)
public class LocalePluginTest {

	private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";

	private Application app;
	private Setting setter;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setter = new Setting(app);
		ProfileListActivityTest.forgetDatabase();
	}

	@Test
	public void editedSettingsComeBackAndFireIntoTheSettings() throws Exception {
		Activity edit = edit(null);
		assertEquals("Situation > " + app.getString(R.string.plugin_name), edit.getTitle().toString());
		Shown.title(edit);
		Spinner spinner = edit.findViewById(R.id.localeedit_profile_spinner);
		Set<Object> names = new HashSet<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			names.add(spinner.getItemAtPosition(i));
		}
		assertEquals(Set.of("Home", "Work"), names);

		setter.setEnable(false);
		fire(save(edit, R.id.localeedit_action_enable, R.string.localeedit_enable));
		assertTrue(setter.isEnable());
		fire(save(edit(null), R.id.localeedit_action_not_always, R.string.localeedit_not_always));
		assertFalse(setter.isAlwaysLock());

		// unlock needs the (old) password: a wrong one shows the dialog and keeps the screen
		edit = edit(null);
		((EditText) edit.findViewById(R.id.localeedit_password)).setText("1234");
		((RadioGroup) edit.findViewById(R.id.localeedit_group)).check(R.id.localeedit_action_unlock);
		edit.findViewById(R.id.localeedit_button_save).performClick();
		assertFalse(edit.isFinishing());
		assertEquals(app.getString(R.string.localeedit_password_wrong),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		((EditText) edit.findViewById(R.id.localeedit_password)).setText("8888");
		fire(save(edit, R.id.localeedit_action_unlock, R.string.localeedit_unlock));
		assertFalse(setter.isEnable());

		// profile: the chosen profile's id; fired, it becomes the active profile and protection is on
		edit = edit(null);
		spinner = edit.findViewById(R.id.localeedit_profile_spinner);
		spinner.setSelection(1); // not the first one, which is shown by default
		String name = (String) spinner.getSelectedItem();
		ProfileDB profiles = GlobalState.STATE.getProfileDB();
		int id = profiles.get(0).getName().equals(name) ? profiles.get(0).getId() : profiles.get(1).getId();
		Bundle profile = save(edit, R.id.localeedit_action_profile, R.string.localeedit_profile);
		assertEquals(id, profile.getInt("protect_extra_profile"));
		fire(profile);
		assertEquals(id, setter.getActiveProfile());
		assertTrue(setter.isEnable());

		// edited again, the screen shows the saved action and profile
		edit = edit(profile);
		assertEquals(R.id.localeedit_action_profile,
				((RadioGroup) edit.findViewById(R.id.localeedit_group)).getCheckedRadioButtonId());
		assertEquals(name, ((Spinner) edit.findViewById(R.id.localeedit_profile_spinner)).getSelectedItem());

		// Cancel and Back hand back RESULT_CANCELED
		edit.findViewById(R.id.localeedit_button_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		edit = edit(profile);
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
	}

	@Test
	public void firingWithoutBundleOrActionOrWithAnotherActionChangesNothing() throws Exception {
		setter.setEnable(true);
		Bundle unlock = new Bundle();
		unlock.putString("protect_action", "protect_unlock");
		send(new Intent(FIRE));
		send(new Intent(FIRE).putExtra(BUNDLE, new Bundle()));
		new LocaleReceiver().onReceive(app, new Intent("com.example.OTHER").putExtra(BUNDLE, unlock));
		assertTrue(setter.isEnable());
		assertNull(shadowOf(app).getNextStartedService());
	}

	private Activity edit(Bundle saved) {
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
				.setClass(app, LocaleEditActivity.class)
				.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Situation");
		if (saved != null) {
			intent.putExtra(BUNDLE, saved);
		}
		return Robolectric.buildActivity(LocaleEditActivity.class, intent).setup().get();
	}

	/** Saves the action; returns the RESULT_OK bundle (its blurb checked). */
	private Bundle save(Activity edit, int action, int blurb) {
		((RadioGroup) edit.findViewById(R.id.localeedit_group)).check(action);
		edit.findViewById(R.id.localeedit_button_save).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals(app.getString(blurb), result.getStringExtra(BLURB));
		return result.getBundleExtra(BUNDLE);
	}

	private void fire(Bundle bundle) throws Exception {
		send(new Intent(FIRE).putExtra(BUNDLE, bundle));
		assertTrue(shadowOf(app).getNextStartedService().hasExtra("update"));
	}

	/** As the system does: each receiver the manifest declares for the intent gets it. */
	private void send(Intent intent) throws Exception {
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
