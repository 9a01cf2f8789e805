/*
 * Walks the app from the launcher entry through MAsk into Main, then checks Main's grid,
 * context-menu removal, buttons, overflow menu and startup notes. It also covers PickActivity's
 * loader, filter and help pages, and the TroubleView and Feedback screens. Screens are built one
 * at a time from the intents the previous screen started, and open insists each intent names the
 * expected class. Packages, home apps and preferences are set up through Robolectric shadows
 * before the screen that reads them opens. Dialog contents are read back through ShadowAlertDialog
 * and the WebView they hold.
 */
package com.bellebex.protectpronew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldaro.appprotector.SettingsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

/** Main, PickActivity, TroubleView and Feedback, reached from the launcher's EntryView. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void phoneWithoutMenuKey() {
		// Without a menu key the action bar shows an overflow button, which Shown.overflowItem
		// finds by its "More options" description.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void mainGridRemoveButtonsAndMenu() throws Exception {
		install("com.android.settings", "Settings", false);
		unlock(); // the first unlock opens the intro
		// The second unlock goes past the intro, so its intent is the one that opens Main.
		Intent toMain = unlock();
		DBHelper protect = new DBHelper(app);
		protect.add("org.bank");
		protect.add("org.notes");
		// Bank's label is styled, but its cell and its toast show the plain text "Bank".
		install("org.bank", Html.fromHtml("<b>Bank</b>", 0), false); // a styled label
		install("org.notes", "Notes", false);
		// Taken before Main opens, so assertSame below proves Main showed no dialog of its own.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Main main = open(Main.class, toMain);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog()); // no startup note
		GridView grid = main.findViewById(R.id.main_grid);
		// com.android.mms and com.android.packageinstaller are not installed here, so their cells
		// show the package name and the default icon.
		assertEquals(Arrays.asList("Settings", "com.android.mms", "com.android.packageinstaller", "Bank", "Notes"),
				texts(grid, R.id.grid_text));
		int columns = grid.getNumColumns();
		// Five cells in fewer than five columns means at least two rows, so the row-overlap loop
		// below has work to do.
		assertTrue(columns < 5); // two rows
		for (int i = 0; i < grid.getChildCount(); i++) { // cells fill their columns, rows don't overlap, labels stay inside
			View cell = grid.getChildAt(i);
			TextView label = cell.findViewById(R.id.grid_text);
			assertEquals(grid.getColumnWidth(), cell.getWidth());
			assertTrue(label.getLeft() > 0 && label.getRight() < cell.getWidth() && label.getBottom() <= cell.getHeight());
			assertTrue(label.getLayout().getHeight() <= label.getHeight()); // its lines drawn whole
			// above runs over every cell of the full rows before i's row; with 3 columns and i =
			// 4, cells 0 to 2 must end above cell 4's top.
			for (int above = 0; above < i - i % columns; above++) {
				assertTrue(cell.getTop() >= grid.getChildAt(above).getBottom());
			}
		}
		ImageView mmsIcon = grid.getChildAt(1).findViewById(R.id.grid_image);
		assertEquals(R.drawable.default_icon, shadowOf(mmsIcon.getDrawable()).getCreatedFromResId());

		// Removing mms takes it out of the stored list as well, which shows the default packages
		// are stored in DBHelper with the added ones.
		remove(grid, 1);
		assertEquals(Arrays.asList("Settings", "com.android.packageinstaller", "Bank", "Notes"), texts(grid, R.id.grid_text));
		assertEquals(Arrays.asList("com.android.settings", "com.android.packageinstaller", "org.bank", "org.notes"),
				protect.getPkgList());
		// After the first removal, position 2 is Bank.
		remove(grid, 2);
		assertEquals("Bank removed from Protection", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.main_protection).performClick();
		assertEquals(PickActivity.class.getName(), next(main).getComponent().getClassName());
		main.findViewById(R.id.main_password).performClick();
		assertEquals(SettingsActivity.class.getName(), next(main).getComponent().getClassName());

		// menu returns the started intent, so a null result means the item opened a dialog.
		Intent rate = menu(main, R.string.rate);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.bellebex.protectpronew", rate.getDataString());
		assertEquals(Intro.class.getName(), menu(main, R.string.tutorial).getComponent().getClassName());
		// Agreement is looked up by literal text, not by a resource id; its dialog loads the
		// bundled asset checked on the next two lines.
		assertNull(menu(main, "Agreement"));
		assertEquals("file:///android_asset/agreement.html", url(ShadowAlertDialog.getLatestAlertDialog()));
		assertNotNull(app.getAssets().open("agreement.html"));

		assertNull(menu(main, R.string.share));
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) share.findViewById(R.id.sharedialog_edit)).setText("Look at this");
		// The positive button sends the typed text wrapped in a chooser, so the chooser's
		// EXTRA_INTENT holds the ACTION_SEND.
		click(share, DialogInterface.BUTTON_POSITIVE);
		Intent chooser = next(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void mainStartupNotes() throws Exception {
		// A home app in the com.sec package is what brings up the samsung-device note on Main's
		// first open.
		addHome("com.sec.android.app.launcher");
		unlock();
		Intent toMain = unlock();
		Main main = open(Main.class, toMain);
		AlertDialog samsung = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.samsungdevice_title), shadowOf(samsung).getTitle());
		// The note's positive button leads to SetDeviceAdmin, which asks for this app's
		// AdminReceiver and then finishes.
		click(samsung, DialogInterface.BUTTON_POSITIVE);
		SetDeviceAdmin admin = open(SetDeviceAdmin.class, next(main));
		Intent add = next(admin);
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
		assertEquals(new ComponentName(app, AdminReceiver.class), add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertTrue(admin.isFinishing());

		// With protection off, the next Main shows the protection-off note.
		new Setting(app).setEnable(false);
		open(Main.class, toMain);
		assertEquals(app.getString(R.string.protectionoff), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("v", 64).commit(); // an update
		// With v stored, Main shows the version note instead of the protection-off one.
		main = open(Main.class, toMain);
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.versionnote), shadowOf(note).getTitle());
		click(note, DialogInterface.BUTTON_POSITIVE); // Tutorial
		assertEquals(Intro.class.getName(), next(main).getComponent().getClassName());
		// The version note shows once: the next open is back to the protection-off note.
		open(Main.class, toMain);
		assertEquals(app.getString(R.string.protectionoff), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void pickChecksFilterGalleryAndHelp() throws Exception {
		// Alpha is launchable and Beta is not; the default filter lists Alpha only, and Beta shows
		// up once all apps are chosen.
		install("org.alpha", "Alpha", true);
		install("org.beta", "Beta", false);
		unlock();
		Main main = open(Main.class, unlock());
		main.findViewById(R.id.main_protection).performClick();
		Intent toPick = next(main);
		// left while the loader still reads the apps: nothing is bound or shown on the finished screen
		CountDownLatch left = new CountDownLatch(1);
		// This label's toString blocks off the main thread until left opens, holding the loader
		// while the early screen is torn down.
		install("org.slow", new SpannableStringBuilder("Slow") {
			@Override
			public String toString() { // off the main thread, read once the screen is left
				try {
					// Reads on the main thread pass at once; any other thread waits up to 10 s for
					// the latch.
					assertTrue(Looper.myLooper() == Looper.getMainLooper() || left.await(10, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return super.toString();
			}
		}, false);
		// Set up and destroyed at once, so the loader is still running when the screen ends.
		ActivityController<PickActivity> early = Robolectric.buildActivity(PickActivity.class, toPick).setup().pause().stop().destroy();
		Dialog loading = ShadowDialog.getLatestDialog();
		left.countDown();
		// 20 rounds of 50 ms real time plus idling let the loader finish and post what it would
		// show.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			idle();
		}
		assertNull(early.get().getListAdapter());
		// The same latest dialog proves the finished screen showed nothing after its loading
		// dialog.
		assertSame(loading, ShadowDialog.getLatestDialog());
		PickActivity pick = open(PickActivity.class, toPick);
		Shown.title(pick);
		// Polls up to 100 times 50 ms, 5 s in all, for the loader to bind the list.
		for (int i = 0; i < 100 && pick.getListView().getAdapter() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.pick_firsttime), shadowOf(first).getTitle());
		assertEquals("file:///android_asset/pick_first.html", url(first));
		// The first-time note's positive button leads on to the help page.
		click(first, DialogInterface.BUTTON_POSITIVE);
		assertEquals("file:///android_asset/pick_help.html", url(ShadowAlertDialog.getLatestAlertDialog()));

		AdapterView<?> list = pick.getListView();
		List<String> rows = texts(list, R.id.pick_row_text);
		// Gallery??? is a fixed first row before the apps.
		assertEquals("Gallery???", rows.get(0));
		assertTrue(rows.contains("Alpha"));
		assertFalse(rows.contains("Beta"));
		tap(list, "Alpha");
		assertTrue(new DBHelper(app).getPkgList().contains("org.alpha"));

		pick.findViewById(R.id.pick_fileter).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // all apps
		idle();
		assertTrue(texts(list, R.id.pick_row_text).contains("Beta"));
		// After refiltering, Alpha's box still shows it as stored.
		assertTrue(((CheckBox) row(list, "Alpha").findViewById(R.id.pick_row_check)).isChecked());
		tap(list, "Alpha");
		assertFalse(new DBHelper(app).getPkgList().contains("org.alpha"));
		assertFalse(((CheckBox) row(list, "Alpha").findViewById(R.id.pick_row_check)).isChecked());

		// The gallery row opens an explanation page rather than toggling a package.
		tap(list, "Gallery???");
		assertEquals("file:///android_asset/pick_gallery.html", url(ShadowAlertDialog.getLatestAlertDialog()));
		pick.findViewById(R.id.pick_help).performClick();
		idle();
		assertEquals(app.getString(R.string.help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Done returns to Main and finishes the picker.
		pick.findViewById(R.id.pick_done).performClick();
		assertEquals(Main.class.getName(), next(pick).getComponent().getClassName());
		assertTrue(pick.isFinishing());
	}

	@Test
	public void troubleViewAndFeedback() throws Exception {
		unlock();
		Main main = open(Main.class, unlock());
		TroubleView trouble = open(TroubleView.class, menu(main, R.string.help));
		// Six FAQ entries, each a map whose "q" key holds the question; item 5 is the sixth.
		assertEquals(6, trouble.getListAdapter().getCount());
		assertEquals(app.getString(R.string.faq_q6), ((Map<?, ?>) trouble.getListAdapter().getItem(5)).get("q"));
		assertEquals(app.getString(R.string.faq_q1), texts(trouble.getListView(), R.id.trouble_row_q).get(0));
		assertEquals(app.getString(R.string.faq_a1), texts(trouble.getListView(), R.id.trouble_row_a).get(0));
		trouble.findViewById(R.id.troubleview_tutorial).performClick();
		assertEquals(Intro.class.getName(), next(trouble).getComponent().getClassName());
		// Back from TroubleView, and later from Feedback, starts Main.
		back(trouble);
		assertEquals(Main.class.getName(), next(trouble).getComponent().getClassName());

		Feedback feedback = open(Feedback.class, menu(main, R.string.more));
		// The clutch button opens the store link kept in the market_clutch string.
		feedback.findViewById(R.id.feedback_clutch).performClick();
		Intent store = next(feedback);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.market_clutch), store.getDataString());
		back(feedback);
		assertEquals(Main.class.getName(), next(feedback).getComponent().getClassName());
		assertTrue(feedback.isFinishing());
	}

	/** The launcher's tap on EntryView, then 8888 typed in MAsk: what MAsk opens. */
	private Intent unlock() throws InterruptedException {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, EntryView.class.getName());
		Activity entry = Robolectric.buildActivity(EntryView.class, launch).setup().get();
		Intent ask = null;
		// EntryView's start of MAsk may come late, so this polls up to 100 rounds of 20 ms real
		// and 100 ms looper time.
		for (int i = 0; i < 100 && ask == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ask = shadowOf(entry).getNextStartedActivity();
		}
		MAsk mask = open(MAsk.class, ask);
		((EditText) mask.findViewById(R.id.ask_edit)).setText("8888");
		idle();
		return next(mask);
	}

	/**
	 * Registers the package with the given label, kept as a CharSequence so styled or instrumented
	 * labels reach the app unchanged; launchable ones also resolve for the launcher intent, which
	 * the picker's default filter reads.
	 */
	static void install(String pkg, CharSequence label, boolean launchable) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		if (launchable) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = pkg;
			ri.activityInfo.name = pkg + ".Start";
			ri.activityInfo.applicationInfo = info.applicationInfo;
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
		}
	}

	/** A home app: pkg with its activity pkg.Launcher. */
	static void addHome(String pkg) {
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = pkg;
		home.activityInfo.name = pkg + ".Launcher";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
	}

	/** Long-press on the cell (the menu shows as a dialog), then Remove. */
	private static void remove(GridView grid, int position) {
		// Robolectric shows a grid's context menu as an alert dialog, whose item 0 is Remove.
		grid.showContextMenuForChild(grid.getChildAt(position));
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails at once if the previous screen started a different class than the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void idle() {
		// Runs the main looper's due tasks without moving its clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item with this title from the action bar's overflow; returns the activity it starts (null for a dialog). */
	private Intent menu(Main main, Object title) {
		// Integer titles are string resource ids; anything else must be the literal text.
		Shown.overflowItem(main, title instanceof Integer ? app.getString((Integer) title) : (String) title);
		return next(main);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static void back(Activity activity) {
		// Only the key-down event is sent; this is enough for both screens tested to leave.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/**
	 * Reads one text per laid-out child, so in a list only the rows on screen count; a child
	 * without a TextView under id fails the cast.
	 */
	private static List<String> texts(ViewGroup parent, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < parent.getChildCount(); i++) {
			texts.add(((TextView) parent.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/**
	 * Searches only laid-out rows, failing the test if no row has the label.
	 */
	private static View row(AdapterView<?> list, String label) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.pick_row_text)).getText().toString().equals(label)) {
				return row;
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static void tap(AdapterView<?> list, String label) {
		View row = row(list, label);
		// The child index is offset by the first visible position to give the adapter position the
		// click handler expects.
		list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
		idle();
	}

	/** The page a dialog's WebView shows. */
	private static String url(AlertDialog dialog) {
		// Searches the whole decor view, since the WebView sits inside the dialog's custom
		// content.
		WebView web = find(dialog.getWindow().getDecorView());
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Depth-first, returning the first WebView found, or null when there is none.
	 */
	private static WebView find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = find(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}
}
