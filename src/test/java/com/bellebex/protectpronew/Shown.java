package com.bellebex.protectpronew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

/** What a phone without a hardware menu key shows of a screen's action bar, by laid-out size. */
public final class Shown {

	/** The action bar is drawn and shows the screen's whole title. */
	public static void title(Activity activity) {
		View bar = activity.getWindow().getDecorView()
				.findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
		assertNotNull("no action bar", bar);
		text(bar, activity.getTitle());
	}

	/** Taps the action bar's overflow button, then the item with this title in the menu it opens. */
	public static void overflowItem(Activity activity, String title) {
		View overflow = find(activity.getWindow().getDecorView(), "More options");
		assertNotNull("no overflow button", overflow);
		overflow.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView items = (ListView) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			if (find(items.getChildAt(i), title) != null) {
				text(items.getChildAt(i), title);
				items.performItemClick(items.getChildAt(i), items.getFirstVisiblePosition() + i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The visible text view under root with this text, with room for all of it. */
	private static void text(View root, CharSequence text) {
		TextView view = (TextView) find(root, text.toString());
		assertNotNull("not shown: " + text, view);
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		assertEquals(0, view.getLayout().getEllipsisCount(0));
	}

	/** The visible view under root whose text, or else content description, is this. */
	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (shown != null && text.equals(shown.toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
