// Stand-in for the pattern-lock library's DisplayPrefs, which no registry serves: it keeps the
// stealth-mode flag that LockPatternActivity reads.
package group.pals.android.lib.ui.lockpattern.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class DisplayPrefs {

	private static final String KEY_STEALTH_MODE = "stealth_mode";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("lockpattern_display", Context.MODE_PRIVATE);
	}

	public static void setStealthMode(Context context, boolean v) {
		prefs(context).edit().putBoolean(KEY_STEALTH_MODE, v).commit();
	}

	public static boolean isStealthMode(Context context) {
		return prefs(context).getBoolean(KEY_STEALTH_MODE, false);
	}
}
