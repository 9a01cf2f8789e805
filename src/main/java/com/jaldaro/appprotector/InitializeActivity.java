/*
 * Shows a waiting screen while GlobalState's init task runs, then returns a result to the caller.
 * Only an Intent built by the static initialize method carries the extra that makes onCreate start
 * the work; any other launch just finishes. Completion returns RES_SUCCESS (42), and back returns
 * RES_USER_CANCELLED (3).
 */
package com.jaldaro.appprotector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bellebex.protectpronew.R;

public class InitializeActivity extends Activity  implements GlobalState.OnInitializeListener {

	private static final String TAG = "InitializeActivity";
	private static final String KEY_CORRECT_INTENT = "correct_intent";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"Creating");
		
		boolean ok = false;
		final Intent receivedIntent = getIntent();
		if ( receivedIntent.hasExtra(KEY_CORRECT_INTENT) ) {
			ok = getIntent().getBooleanExtra(KEY_CORRECT_INTENT, false);
		}
		
		// Without the extra set to true the activity finishes with no result set, so the caller
		// gets Activity.RESULT_CANCELED.
		if ( ok ) {
			setContentView(R.layout.initialize_view);
			// This activity is the listener, so the task calls back into it once loading ends.
			GlobalState.initialize(this);
		} else {

			Log.v(TAG,"Wrong intent to InitialzieActivity. Please use static method initialize. Ignoring.");
			finish();
		}
		
	}
	
	@Override
	public void onInitializeDone() {
		Log.v(TAG,"onInitializeDone");
		setResult(RES_SUCCESS);
		finish();
	}
	
	public static final int RES_SUCCESS = 42;
	public static final int RES_USER_CANCELLED = 3;
	public static void initialize(Activity activity, int reqCode) {
		Log.v(TAG,"to initialize "+reqCode);
		final Intent i = new Intent(activity, InitializeActivity.class);
		i.putExtra(KEY_CORRECT_INTENT, true);
		// The caller gets the result code in onActivityResult under reqCode.
		activity.startActivityForResult(i, reqCode);
	}
	
	@Override
	public void onBackPressed() {
		// The cancel code is set before the default back handling finishes the activity, so it
		// reaches the caller.
		setResult(RES_USER_CANCELLED);
		super.onBackPressed();
	}

}
