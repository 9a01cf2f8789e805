package com.bellebex.protectpronew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the launcher's and the system's part. It taps the app's launcher icon for the activity named
 * by -Dactivity (default ProfileListActivity), lets its work settle, and launches each activity the screens start,
 * handing results back, until a screen waits for the user. Each screen is saved as target/screens/N-Name.png and
 * its visible texts are printed. Run: mvn -B test -Dtest=StartApp -Dactivity=com.bellebex.protectpronew.EntryView
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<Integer> requestCodes = new ArrayDeque<>();

	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "com.jaldaro.appprotector.ProfileListActivity");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		open(launch, -1);
		for (int screen = 1; screen <= 20 && !stack.isEmpty(); screen++) {
			settle();
			Activity top = stack.peek().get();
			show(top, screen);
			// background work may still end the screen or start another: wait up to 10 s for it
			for (int wait = 0; wait < 100; wait++) {
				IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
				Intent fromApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null && next.intent.getComponent() != null) {
					open(next.intent, next.requestCode);
					break;
				} else if (fromApp != null && fromApp.getComponent() != null) {
					open(fromApp, -1);
					break;
				} else if (top.isFinishing()) {
					finish();
					break;
				} else if (wait == 99) {
					System.out.println("-- waits for the user");
					return;
				}
				settle();
			}
		}
	}

	private void open(Intent intent, int requestCode) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		stack.push(Robolectric.buildActivity(type, intent).setup());
		requestCodes.push(requestCode);
	}

	/** The top screen has finished: it goes, and the one below gets its result, as the system gives it. */
	private void finish() {
		ActivityController<? extends Activity> done = stack.pop();
		int requestCode = requestCodes.pop();
		done.pause().stop().destroy();
		if (stack.isEmpty()) {
			return;
		}
		Activity below = stack.peek().get();
		if (requestCode >= 0) {
			shadowOf(below).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
					shadowOf(done.get()).getResultIntent());
		}
		stack.peek().resume();
	}

	private static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void show(Activity activity, int screen) throws Exception {
		View root = activity.getWindow().getDecorView();
		String name = screen + "-" + activity.getClass().getSimpleName();
		System.out.println("== screen " + name);
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   [dialog]");
			printTexts(dialog.getWindow().getDecorView());
		}
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screens/" + name + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   saved " + file);
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
