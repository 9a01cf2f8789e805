package com.bellebex.protectpronew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldaro.appprotector.SettingsActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** EntryView's first and later runs, and the old pattern from the settings to MAskPattern. */
@RunWith(RobolectricTestRunner.class)
public class EntryViewTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstRunSeedsOldListThenAsksLaterRunsAskAtOnce() throws Exception {
		MainTest.install("com.example.gallery", "Gallery", false);
		MainTest.install("com.example.styled", Html.fromHtml("<b>Styled</b>", 0), false); // a styled label
		MainTest.addHome("com.sec.android.app.launcher");

		EntryView first = Robolectric.buildActivity(EntryView.class, launcher()).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Initializing", shadowOf(dialog).getTitle().toString());
		Intent ask = opened(first);
		assertFalse(dialog.isShowing());
		assertEquals(MAsk.class.getName(), ask.getComponent().getClassName());
		assertEquals(app.getPackageName(), ask.getStringExtra("pkg"));
		assertEquals(MService.class.getName(), shadowOf(first).getNextStartedService().getComponent().getClassName());
		assertEquals(Arrays.asList("com.android.settings", "com.android.mms", "com.android.packageinstaller"),
				new DBHelper(app).getPkgList());
		Setting setter = new Setting(app);
		assertTrue(setter.isHasGallery());
		assertTrue(setter.isSamsungLauncher());

		EntryView later = Robolectric.buildActivity(EntryView.class, launcher()).setup().get();
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MAsk.class.getName(), opened(later).getComponent().getClassName());
	}

	@Test
	public void patternFromSettingsIsAskedByMAskPattern() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isfirst", false).commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findPreference("usepattern").performClick(settings.getPreferenceScreen());
		Intent set = shadowOf(settings).getNextStartedActivity();
		assertEquals(SetPattern.class.getName(), set.getComponent().getClassName());

		SetPattern setPattern = Robolectric.buildActivity(SetPattern.class, set).setup().get();
		TextView hint = setPattern.findViewById(R.id.askpattern_hint);
		draw(setPattern, 0, 0, 0, 1, 0, 2);
		assertEquals(app.getString(R.string.setpattern_short), hint.getText().toString());
		draw(setPattern, 0, 0, 0, 1, 0, 2, 1, 2);
		draw(setPattern, 0, 0, 0, 1, 0, 2, 2, 2);
		assertEquals(app.getString(R.string.setpattern_differ), hint.getText().toString());
		draw(setPattern, 0, 0, 0, 1, 0, 2, 1, 2);
		assertFalse(setPattern.isFinishing());
		draw(setPattern, 0, 0, 0, 1, 0, 2, 1, 2);
		assertTrue(setPattern.isFinishing());

		EntryView entry = Robolectric.buildActivity(EntryView.class, launcher()).setup().get();
		Intent askIntent = opened(entry);
		assertEquals(MAskPattern.class.getName(), askIntent.getComponent().getClassName());
		MAskPattern ask = Robolectric.buildActivity(MAskPattern.class, askIntent).setup().get();
		draw(ask, 1, 1, 0, 1, 0, 2, 1, 2);
		assertEquals(app.getString(R.string.askpattern_wrong), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ask).getNextStartedActivity());
		assertFalse(ask.isFinishing());
		draw(ask, 0, 0, 0, 1, 0, 2, 1, 2);
		assertEquals(Intro.class.getName(), shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ask.isFinishing());

		MAskPattern again = Robolectric.buildActivity(MAskPattern.class, askIntent).setup().get();
		again.findViewById(R.id.askpattern_switch).performClick();
		Intent password = shadowOf(again).getNextStartedActivity();
		assertEquals(MAsk.class.getName(), password.getComponent().getClassName());
		assertEquals(app.getPackageName(), password.getStringExtra("pkg"));
		assertTrue(again.isFinishing());
	}

	private Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, EntryView.class);
	}

	/** Waits for EntryView's worker thread and delays, then gives the screen it opened. */
	private static Intent opened(EntryView entry) throws InterruptedException {
		for (int i = 0; i < 100 && !entry.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertTrue(entry.isFinishing());
		return shadowOf(entry).getNextStartedActivity();
	}

	/** Taps the cells (row, column pairs) in order, then Continue. */
	private static void draw(android.app.Activity a, int... cells) {
		ViewGroup grid = a.findViewById(R.id.askpattern_pattern);
		for (int i = 0; i < cells.length; i += 2) {
			((ViewGroup) grid.getChildAt(cells[i])).getChildAt(cells[i + 1]).performClick();
		}
		a.findViewById(R.id.askpattern_ok).performClick();
	}
}
