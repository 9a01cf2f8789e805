package com.jaldaro.appprotector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellebex.protectpronew.R;
import com.jaldaro.appprotector.locks.LockScreen;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The profile list, the profile detail, two panes, and the app's own lock. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	private static final String OLD = "com.example.app";
	private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

	/** A new process (no DBHelper kept from an earlier test), launcher apps; the earlier app protected eight of them. */
	@Before
	public void device() throws Exception {
		ProfileListActivityTest.forgetDatabase();
		GlobalState.AUTHENTICATING = false;
		com.bellebex.protectpronew.DBHelper old = new com.bellebex.protectpronew.DBHelper(RuntimeEnvironment.getApplication());
		install("com.android.settings");
		install("com.android.mms");
		for (int i = 1; i <= 8; i++) {
			install(OLD + i);
			old.add(OLD + i);
		}
		old.close();
	}

	/** Tap a row to make it active; new profile: empty name refused, a name saves and opens it, Cancel removes it; "+N". */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void profileList() {
		ProfileListActivity list = start();
		ListView rows = listView(list);
		View home = rows.getChildAt(0), work = rows.getChildAt(1);
		// Home locks settings and the earlier app's eight packages: not all fit, the rest is counted
		ViewGroup preview = (ViewGroup) home.findViewById(R.id.livelocked);
		int shown = preview.getChildCount();
		assertTrue(shown > 0 && shown < 9);
		TextView more = home.findViewById(R.id.more_number);
		assertEquals("+" + (9 - shown), more.getText().toString());
		assertTrue("+N has room", more.getWidth() - more.getTotalPaddingLeft() - more.getTotalPaddingRight()
				>= more.getPaint().measureText(more.getText().toString()));
		assertEquals(1, ((ViewGroup) work.findViewById(R.id.livelocked)).getChildCount());
		assertEquals("", ((TextView) work.findViewById(R.id.more_number)).getText().toString());
		// measured narrow once (a resize), then at its width again: the same icons come back
		int width = preview.getWidth(), height = MeasureSpec.makeMeasureSpec(preview.getHeight(), MeasureSpec.EXACTLY);
		preview.measure(MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.EXACTLY), height);
		preview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), height);
		preview.layout(preview.getLeft(), preview.getTop(), preview.getRight(), preview.getBottom());
		assertEquals(shown, preview.getChildCount());
		assertEquals("+" + (9 - shown), more.getText().toString());
		bracketed(home);
		bracketed(work);

		tap(work);
		Profile workProfile = (Profile) rows.getAdapter().getItem(1);
		assertEquals(workProfile.getId(), GlobalState.SETTINGS.getActiveProfile());
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.color_stripe).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.color_stripe).getVisibility());

		AlertDialog naming = menuDialog(list, R.id.action_new_profile, "new_profile_dialog");
		naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(naming.isShowing());
		assertEquals(View.VISIBLE, naming.findViewById(R.id.rename_profile_empty_warning).getVisibility());
		((EditText) naming.findViewById(R.id.rename_profile_to)).setText("Games");
		naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(naming.isShowing());
		Intent detail = nextStarted(list, ProfileDetailActivity.class).intent;
		assertEquals(2, detail.getIntExtra("profile_id", -1));
		waitFor(() -> stored().getCount() == 3 && "Games".equals(stored().get(2).getName()));

		naming = menuDialog(list, R.id.action_new_profile, "new_profile_dialog");
		naming.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals(3, stored().getCount());
		// Games locks nothing yet: its empty preview still shows "[ ]" and opens it
		bracketed(rows.getChildAt(2));
		tap(rows.getChildAt(2).findViewById(R.id.livelocked));
		assertEquals(2, nextStarted(list, ProfileDetailActivity.class).intent.getIntExtra("profile_id", -1));
	}

	/** The row's preview has room, between "[" and a "]" that is still on the screen. */
	private static void bracketed(View row) {
		View preview = row.findViewById(R.id.livelocked), close = row.findViewById(R.id.bracket2);
		assertTrue(preview.getWidth() > 0);
		for (int i = 0; i < ((ViewGroup) preview).getChildCount(); i++) { // each icon whole, the last too
			assertTrue(((ViewGroup) preview).getChildAt(i).getRight() <= preview.getWidth());
		}
		assertTrue(row.findViewById(R.id.bracket).getRight() <= preview.getLeft());
		assertTrue(close.getLeft() >= preview.getRight() && close.getRight() <= row.getWidth());
	}

	/** Installed toggles the lock (badge, database); Locked asks first; tabs and pager; rename; delete goes up. */
	@Test
	public void profileDetail() {
		ProfileListActivity list = start();
		// left (Back, rotation) while its tabs still load their apps: the loading ends without the screen
		List<Runnable> loading = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		tap(listView(list).getChildAt(1).findViewById(R.id.livelocked));
		screens.get(open(list, ProfileDetailActivity.class)).pause().stop().destroy();
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertFalse(loading.isEmpty());
		loading.forEach(Runnable::run);
		screens.get(list).resume();
		settle();

		tap(listView(list).getChildAt(1).findViewById(R.id.livelocked));
		ProfileDetailActivity detail = open(list, ProfileDetailActivity.class);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		ActionBar bar = detail.getSupportActionBar();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, bar.getSelectedNavigationIndex());

		GridView installed = grid(pager, 1, 10);
		View settings = cell(installed, "com.android.settings");
		badge(settings, View.INVISIBLE);
		click(installed, settings);
		badge(settings, View.VISIBLE);
		waitFor(() -> stored().get(1).getLockedApps().size() == 2);
		click(installed, settings);
		badge(settings, View.GONE);
		waitFor(() -> stored().get(1).getLockedApps().size() == 1);

		bar.selectTab(bar.getTabAt(0));
		settle();
		assertEquals(0, pager.getCurrentItem());
		pager.setCurrentItem(1);
		settle();
		assertEquals(1, bar.getSelectedNavigationIndex());
		bar.selectTab(bar.getTabAt(0));
		settle();

		GridView locked = grid(pager, 0, 1);
		click(locked, cell(locked, "com.android.mms"));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, locked.getAdapter().getCount());
		waitFor(() -> stored().get(1).getLockedApps().isEmpty());

		AlertDialog rename = menuDialog(detail, R.id.action_rename, "rename_dialog");
		((EditText) rename.findViewById(R.id.rename_profile_to)).setText("Office");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Office", ((TextView) detail.findViewById(R.id.profile_name)).getText().toString());
		waitFor(() -> "Office".equals(stored().get(1).getName()));

		menuDialog(detail, R.id.action_delete, "delete_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// going up (NavUtils.navigateUpTo) is the system's part, which Robolectric does not carry out
		assertEquals(1, stored().getCount());
	}

	/** On a large screen the row's preview opens its apps beside the list; rename and delete there. */
	@Test
	@Config(qualifiers = "large")
	public void twoPanes() {
		ProfileListActivity list = start();
		TabHost tabs = (TabHost) list.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) list.findViewById(R.id.pager_part);
		tap(listView(list).getChildAt(1).findViewById(R.id.livelocked));
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertEquals("Locked", shadowOf(shadowOf(tabs).getSpecByTag("Tab1")).getIndicatorLabel());
		assertEquals("Installed", shadowOf(shadowOf(tabs).getSpecByTag("Tab2")).getIndicatorLabel());
		assertEquals(1, tabs.getCurrentTab());
		assertEquals(1, pager.getCurrentItem());
		grid(pager, 1, 10);
		tabs.setCurrentTab(0);
		settle();
		assertEquals(0, pager.getCurrentItem());
		cell(grid(pager, 0, 1), "com.android.mms");

		AlertDialog rename = menuDialog(list, R.id.action_rename, "rename_dialog");
		((EditText) rename.findViewById(R.id.rename_profile_to)).setText("Office");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Office", ((TextView) listView(list).getChildAt(1).findViewById(R.id.profile_item_name)).getText().toString());
		waitFor(() -> "Office".equals(stored().get(1).getName()));

		menuDialog(list, R.id.action_delete, "delete_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, listView(list).getAdapter().getCount());
		assertEquals(1, stored().getCount());
		assertEquals(View.INVISIBLE, tabs.getVisibility());
	}

	/** Protection off, the app's screens resumed from outside ask for the key. */
	@Test
	public void ownScreensAskForKey() {
		ActivityController<ProfileListActivity> listController = launch();
		ProfileListActivity list = initialize(listController.get());
		// first run: the tutorial, then a new pattern makes the key and turns protection on
		OverlayTutorial tutorial = open(list, OverlayTutorial.class);
		tutorial.finish();
		returnResult(list, tutorial);
		LockScreen create = open(list, LockScreen.class);
		Activity pattern = open(create, LockPatternActivity.class);
		draw(pattern, 0, 1, 2, 5);
		draw(pattern, 0, 1, 2, 5);
		returnResult(create, pattern);
		returnResult(list, create);
		assertTrue(GlobalState.SETTINGS.isEnable());
		((CompoundButton) list.findViewById(R.id.action_global_lock)).performClick();
		assertFalse(GlobalState.SETTINGS.isEnable());

		// the list, left and come back to: the right key lets the user in
		listController.pause().stop().restart().start().resume();
		settle();
		LockScreen lock = open(list, LockScreen.class);
		pattern = open(lock, LockPatternActivity.class);
		draw(pattern, 0, 1, 2, 5);
		returnResult(lock, pattern);
		returnResult(list, lock);
		assertFalse(list.isFinishing());

		// the detail screen, left and come back to: a wrong key (5 tries) closes it, and the list with it
		tap(listView(list).getChildAt(0).findViewById(R.id.livelocked));
		ProfileDetailActivity detail = open(list, ProfileDetailActivity.class);
		screens.get(detail).pause().stop().restart().start().resume();
		settle();
		lock = open(detail, LockScreen.class);
		pattern = open(lock, LockPatternActivity.class);
		for (int i = 0; i < 5; i++) {
			draw(pattern, 8, 7, 6, 3);
		}
		returnResult(lock, pattern);
		returnResult(detail, lock);
		assertTrue(detail.isFinishing());
		returnResult(list, detail);
		assertTrue(list.isFinishing());

		// the list from the launcher again: Back on the pattern closes it
		list = launch().get();
		lock = open(list, LockScreen.class);
		pattern = open(lock, LockPatternActivity.class);
		pattern.onBackPressed();
		returnResult(lock, pattern);
		returnResult(list, lock);
		assertTrue(list.isFinishing());
	}

	// ---- the launcher and the system's part

	/** The list from the launcher, past the first run's loading (the tutorial it then starts is left aside). */
	private ProfileListActivity start() {
		ProfileListActivity list = initialize(launch().get());
		nextStarted(list, OverlayTutorial.class);
		assertEquals(2, listView(list).getAdapter().getCount());
		return list;
	}

	private ActivityController<ProfileListActivity> launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), ProfileListActivity.class.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<ProfileListActivity> controller = Robolectric.buildActivity(ProfileListActivity.class, launch).setup();
		screens.put(controller.get(), controller);
		settle();
		return controller;
	}

	private ProfileListActivity initialize(ProfileListActivity list) {
		InitializeActivity init = open(list, InitializeActivity.class);
		returnResult(list, init);
		return list;
	}

	/** A launcher activity for the package. */
	static void install(String pkg) throws Exception {
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(main);
		pm.addIntentFilterForActivity(main, filter);
	}

	private static IntentForResult nextStarted(Activity starter, Class<? extends Activity> type) {
		IntentForResult started = shadowOf(starter).getNextStartedActivityForResult();
		while (started != null && (started.intent.getComponent() == null
				|| !type.getName().equals(started.intent.getComponent().getClassName()))) {
			started = shadowOf(starter).getNextStartedActivityForResult();
		}
		assertTrue("not started: " + type.getSimpleName(), started != null);
		return started;
	}

	/** Builds the activity that the starter started for a result; the starter goes to the background. */
	private <T extends Activity> T open(Activity starter, Class<T> type) {
		Intent intent = nextStarted(starter, type).intent;
		screens.get(starter).pause();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	/** Waits for the activity to finish, hands its result to the one that started it, which comes back. */
	private void returnResult(Activity starter, Activity done) {
		waitFor(done::isFinishing);
		shadowOf(starter).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		if (!starter.isFinishing()) {
			screens.get(starter).resume();
		}
		settle();
	}

	// ---- the user's part

	private static ListView listView(ProfileListActivity list) {
		return (ListView) list.findViewById(R.id.profile_list);
	}

	/** A finger on the middle of the view: the window finds what it hits. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	private static AlertDialog menuDialog(Activity activity, int item, String tag) {
		shadowOf(activity).clickMenuItem(item);
		settle();
		DialogFragment dialog = (DialogFragment) ((android.support.v4.app.FragmentActivity) activity)
				.getSupportFragmentManager().findFragmentByTag(tag);
		return (AlertDialog) dialog.getDialog();
	}

	/** The grid of a pager page (tagged with its index), once its apps are loaded. */
	private static GridView grid(ViewPager pager, int page, int apps) {
		waitFor(() -> {
			View root = pager.findViewWithTag(page);
			GridView grid = root == null ? null : (GridView) root.findViewById(R.id.gridview);
			return grid != null && grid.getAdapter().getCount() == apps && grid.getChildCount() > 0;
		});
		return (GridView) pager.findViewWithTag(page).findViewById(R.id.gridview);
	}

	private static View cell(GridView grid, String pkg) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (pkg.equals(((ImageAdapter.ViewHolder) grid.getChildAt(i).getTag()).appPackage)) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError(pkg + " not in the grid");
	}

	private static void click(GridView grid, View cell) {
		int position = grid.getPositionForView(cell);
		grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
		settle();
	}

	private static void badge(View cell, int visibility) {
		assertEquals(visibility, ((ImageAdapter.ViewHolder) cell.getTag()).locker.getVisibility());
	}

	/** Taps the cells (row * 3 + column) on the stand-in pattern screen, then its Continue / Confirm button. */
	private static void draw(Activity pattern, int... cells) {
		ViewGroup root = (ViewGroup) ((ViewGroup) pattern.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup grid = (ViewGroup) root.getChildAt(1);
		for (int c : cells) {
			((ViewGroup) grid.getChildAt(c / 3)).getChildAt(c % 3).performClick();
		}
		root.getChildAt(2).performClick();
		settle();
	}

	/** What the database holds. */
	private static ProfileManager stored() {
		return new ProfileManager(GlobalState.STATE, GlobalState.getHelper(GlobalState.STATE));
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Background work (AsyncTasks, the image loader) runs on real threads: poll for up to 10 s. */
	private static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			settle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}
