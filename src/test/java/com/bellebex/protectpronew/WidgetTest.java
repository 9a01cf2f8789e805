/*
 * Drives the home-screen widget under Robolectric and shares protection state with Setting, which
 * the test writes to set up each case and reads to check what a tap changed. The shadow
 * AppWidgetManager creates widget views, and the test taps their buttons. The tap helper then
 * hands each recorded service start to WidgetService by hand. The three cases run in order on that
 * state: no key yet, protection off, and protection on with a pattern key. The last case goes on
 * through LockScreen and the pattern activity until protection is off.
 */
package com.bellebex.protectpronew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldaro.appprotector.MProfileService;
import com.jaldaro.appprotector.locks.LockScreen;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView.Cell;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The home-screen widget shows protection on/off and switches it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * The context shared by Setting, the widget views and the shadows that record started
	 * activities and services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * createWidget binds a widget of the given provider and layout, and getViewFor returns the
	 * view it inflated, so the test can click what would otherwise only exist as RemoteViews.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	@Test
	public void tapTurnsProtectionOnOrAsksForTheKeyToTurnItOff() {
		Setting setter = new Setting(app);

		// protection on, no key yet: the tap only says to open the app first
		View on = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget));
		// The "on" layout labels widget2_button and the "off" layout labels widget_button, so each
		// case looks up its own id.
		assertEquals("Lock: On", ((TextView) on.findViewById(R.id.widget2_button)).getText().toString());
		tap(on, R.id.widget2_button);
		assertEquals(app.getString(R.string.enter_app_to_set_inital_lock_key), ShadowToast.getTextOfLatestToast());
		// With no key stored, the toast is the only effect; a started LockScreen here would fail
		// this check.
		assertNull(shadowOf(app).getNextStartedActivity());

		// protection off: the tap turns it on and starts the locking service
		setter.setEnable(false);
		// A new widget is created after the change so the provider builds its views from the new
		// setting; the earlier "on" view is kept for the last case.
		View off = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget));
		assertEquals("Lock: Off", ((TextView) off.findViewById(R.id.widget_button)).getText().toString());
		tap(off, R.id.widget_button);
		assertTrue(setter.isEnable());
		// WidgetService's own start was already taken inside tap, so the next recorded start is
		// the one that turning protection on made.
		assertEquals(MProfileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// protection on with a pattern: the tap opens LockScreen to unlock; the right pattern turns it off
		List<Cell> pattern = List.of(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 2));
		// The key is the SHA-1 of the same four cells that are clicked below, so the comparison
		// succeeds.
		setter.setLockKey(LockPatternUtils.patternToSha1(pattern));
		// The older "on" view still fires the widget's intent; now that a key exists, the service
		// opens LockScreen instead of the toast.
		tap(on, R.id.widget2_button);
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());
		Activity lockScreen = Robolectric.buildActivity(LockScreen.class, lock).setup().get();
		IntentForResult compare = shadowOf(lockScreen).getNextStartedActivityForResult();
		Activity patternScreen = Robolectric.buildActivity(LockPatternActivity.class, compare.intent).setup().get();
		// Child 1 of this root holds one view group per row of cells, and child 2 is the button
		// pressed after drawing; the clicks below depend on that layout.
		ViewGroup root = (ViewGroup) ((ViewGroup) patternScreen.findViewById(android.R.id.content)).getChildAt(0);
		for (Cell cell : pattern) {
			((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(cell.row)).getChildAt(cell.column).performClick();
		}
		root.getChildAt(2).performClick();
		assertTrue(patternScreen.isFinishing());
		// The pattern screen's result code goes back to LockScreen by hand; on a match it turns
		// protection off and finishes.
		shadowOf(lockScreen).receiveResult(compare.intent, shadowOf(patternScreen).getResultCode(), null);
		assertFalse(setter.isEnable());
		assertTrue(lockScreen.isFinishing());
		assertTrue(shadowOf(app).getNextStartedService().hasExtra("update"));
	}

	/** Taps the widget's button; the system hands the pending intent's start to WidgetService. */
	private void tap(View widget, int button) {
		widget.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The shadow only records the start, so building the service with that intent and calling
		// startCommand is what runs its work.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(WidgetService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(WidgetService.class, start).create().startCommand(0, 1);
		// The second idle runs whatever WidgetService posted, such as the toast or the activity
		// start, before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
