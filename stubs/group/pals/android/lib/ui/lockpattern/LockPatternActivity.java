// Stand-in for the pattern-lock library's LockPatternActivity, which no registry serves. Its screen
// is built in code: a message, the 3x3 grid of LockPatternView, a Continue button and, when a
// forgot intent is given, a "Forgot pattern?" button.
// Create: at least 4 cells, then the same again; RESULT_OK with EXTRA_PATTERN, the pattern's SHA-1
// as chars. Compare: RESULT_OK when the SHA-1 equals EXTRA_PATTERN; a wrong one says so and clears;
// the 5th wrong one ends with RESULT_FAILED. Forgot starts the given intent, ends with
// RESULT_FORGOT_PATTERN. Back ends with RESULT_CANCELED.
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.prefs.DisplayPrefs;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.util.List;

public class LockPatternActivity extends Activity {

	public static final String ACTION_CREATE_PATTERN = "group.pals.android.lib.ui.lockpattern.create_pattern";
	public static final String ACTION_COMPARE_PATTERN = "group.pals.android.lib.ui.lockpattern.compare_pattern";
	public static final String EXTRA_PATTERN = "group.pals.android.lib.ui.lockpattern.pattern";
	public static final String EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN = "group.pals.android.lib.ui.lockpattern.intent_activity_forgot_pattern";
	public static final int RESULT_FAILED = 2;
	public static final int RESULT_FORGOT_PATTERN = 3;
	private static final int MAX_TRIES = 5;

	private TextView mMessage;
	private LockPatternView mGrid;
	private Button mContinue;
	private String mFirstKey;
	private int mWrongTries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean compare = ACTION_COMPARE_PATTERN.equals(getIntent().getAction());
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mMessage = new TextView(this);
		mMessage.setText(compare ? "Draw your unlock pattern" : "Draw an unlock pattern of at least 4 cells");
		root.addView(mMessage);
		mGrid = new LockPatternView(this);
		mGrid.setInStealthMode(DisplayPrefs.isStealthMode(this));
		root.addView(mGrid);
		mContinue = new Button(this);
		mContinue.setText("Continue");
		mContinue.setOnClickListener(v -> onContinue(compare));
		root.addView(mContinue);
		final Intent forgot = getIntent().getParcelableExtra(EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN);
		if (forgot != null) {
			Button forgotButton = new Button(this);
			forgotButton.setText("Forgot pattern?");
			forgotButton.setOnClickListener(v -> {
				startActivity(forgot);
				setResult(RESULT_FORGOT_PATTERN);
				finish();
			});
			root.addView(forgotButton);
		}
		setContentView(root);
	}

	private void onContinue(boolean compare) {
		List<LockPatternView.Cell> cells = mGrid.getPattern();
		String key = LockPatternUtils.patternToSha1(cells);
		mGrid.clearPattern();
		if (compare) {
			char[] saved = getIntent().getCharArrayExtra(EXTRA_PATTERN);
			if (saved != null && key.equals(new String(saved))) {
				setResult(RESULT_OK);
				finish();
			} else if (++mWrongTries >= MAX_TRIES) {
				setResult(RESULT_FAILED);
				finish();
			} else {
				mMessage.setText("Wrong pattern, try again (" + (MAX_TRIES - mWrongTries) + " tries left)");
			}
		} else if (cells.size() < 4) {
			mMessage.setText("Connect at least 4 cells, try again");
		} else if (mFirstKey == null) {
			mFirstKey = key;
			mMessage.setText("Draw the same pattern again to confirm");
			mContinue.setText("Confirm");
		} else if (mFirstKey.equals(key)) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, key.toCharArray()));
			finish();
		} else {
			mFirstKey = null;
			mMessage.setText("The patterns differ, draw a new pattern of at least 4 cells");
			mContinue.setText("Continue");
		}
	}
}
