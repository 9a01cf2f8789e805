/*
 * Builds the lock settings screen from XML preference resources picked by the stored lock method,
 * then reacts to edits. onCreate reads Setting once and inflates three sections: a start section,
 * the pattern or password section, and a recovery section. It registers this activity as the
 * change listener. A lock method switch is held back: onPreferenceChange starts a new-credential
 * flow and rejects the change. onActivityResult then applies the value saved in mNewLockMethodName
 * only on success, after restarting the activity.
 */
package com.jaldaro.appprotector;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;

import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;
import com.jaldaro.appprotector.locks.LockScreen;
import com.jaldaro.appprotector.locks.LockScreen.LockMethod;

import group.pals.android.lib.ui.lockpattern.prefs.DisplayPrefs;

public class LockSettingsPreferencesActivity extends PreferenceActivity
		implements OnPreferenceChangeListener
{

	private static final String TAG = null;

	private static final String KEY_LOCK_METHOD = "lock_method_string";

	private static final String KEY_STEALTH_MODE = "pref_key_pattern_visible";

	private static final String KEY_RECOVERY_CATEGORY = "pref_key_recovery_category";

	private static final String KEY_EMAIL_PREFERENCE = "email";

	public static final String KEY_SECURITY_QUESTION = "pref_key_security_question";

	private static final String LOCK_METHOD_PATTERN = "pattern";
	private static final String LOCK_METHOD_PASSWORD = "password";
	/**
	 * Request code for the new-credential flow, matched again in onActivityResult.
	 */
	private static final int REQ_NEW_PASSWORD = 2;
	private ListPreference mLockMethodPreference;
	private LockMethod mLockMethod;
	private Preference mEmailPreference;
	/**
	 * Carries the requested method name from onPreferenceChange to onActivityResult; it stays null
	 * until a different method is chosen.
	 */
	private String mNewLockMethodName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		int lockPrefResID;
		int summaryID;

		Setting settings = new Setting(this);
		mLockMethod = settings.getLockMethod();
		switch(mLockMethod)
		{
		case PATTERN:
			lockPrefResID = R.xml.pattern_preferences;
			summaryID = R.string.pattern;
			break;
		case PASSWORD:
			lockPrefResID = R.xml.password_preferences;
			summaryID = R.string.password_label;
			break;
		// Any other lock method falls back to the pattern screen and label.
		default:
			lockPrefResID = R.xml.pattern_preferences;
			summaryID = R.string.pattern;
		}

		addPreferencesFromResource(R.xml.preferences_start);
		addPreferencesFromResource(lockPrefResID);

		// The cast needs KEY_LOCK_METHOD to be a ListPreference in one of the resources just
		// inflated.
		mLockMethodPreference = (ListPreference) findPreference(KEY_LOCK_METHOD);
		mLockMethodPreference.setSummary(summaryID);
		// set list of options
		LockMethod[] lockMethods = LockMethod.values();
		String[] pretty = new String[lockMethods.length];
		String[] readableNames = new String[lockMethods.length];
		// Entry values are raw enum names, so onPreferenceChange can compare them with name() and
		// pass them to valueOf; only the visible labels are reformatted.
		for (int i = 0; i < lockMethods.length; i++)
		{
			pretty[i] = lockMethods[i].name();
			readableNames[i] = toHumanReadable(pretty[i]);
		}
		mLockMethodPreference.setEntryValues(pretty);
		mLockMethodPreference.setEntries(readableNames);
		mLockMethodPreference.setOnPreferenceChangeListener(this);
		
		// Settings recovery category
        addPreferencesFromResource(R.xml.recovery_preferences);
        final PreferenceCategory recoveryCategory = (PreferenceCategory) findPreference(KEY_RECOVERY_CATEGORY);

        // The email row is built in code and added only when an email is already stored.
        if(settings.hasEmail())
        {
                mEmailPreference = new EditTextPreference(this);
                mEmailPreference.setTitle(R.string.recovery_email);
                mEmailPreference.setKey(KEY_EMAIL_PREFERENCE);
                mEmailPreference.setSummary(settings.getEmail());
                recoveryCategory.addPreference(mEmailPreference);
                mEmailPreference.setOnPreferenceChangeListener(this);
        }

		// The stealth listener is attached only while the pattern method is active.
		if(mLockMethod == LockMethod.PATTERN)
		{
			Preference displayPref = findPreference(KEY_STEALTH_MODE);
			displayPref.setOnPreferenceChangeListener(this);
		}
		
		Preference securityQuestionPref = findPreference(KEY_SECURITY_QUESTION);
		securityQuestionPref.setSummary(settings.getSecurityQuestion());
	}

	/**
	 * Keeps the first character as is and lowercases the rest, so "PATTERN" becomes "Pattern"; any
	 * other characters, such as underscores, are kept.
	 */
	private static String toHumanReadable(String name)
	{
		StringBuilder sb = new StringBuilder();
		boolean capital = true;
		for (char c : name.toCharArray())
		{
			if (capital)
			{
				sb.append(c);
				capital = false;
			}
			else
			{
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		Log.v(TAG, "onPreferenceChange " + preference + " " + newValue);
		
		String key = preference.getKey();
		
		if(key.equals(KEY_EMAIL_PREFERENCE))
		{
			mEmailPreference.setSummary((String) newValue);
		}

		else if (key.equals(KEY_LOCK_METHOD))
		{
			// Choosing the current method does nothing, but it is still rejected below.
			if (!mLockMethod.name().equals(newValue))
			{

				mNewLockMethodName = (String) newValue;
				LockScreen.createNewLockPassword(this, REQ_NEW_PASSWORD,
						LockMethod.valueOf(mNewLockMethodName));
			}

			// don't allow the lock to change until a password has been created
			return false;
		}

		else if (key.equals(KEY_STEALTH_MODE))
		{
			// The preference records visibility, so stealth is its inverse: a checked box (true)
			// turns stealth mode off.
			DisplayPrefs.setStealthMode(this, !((Boolean) newValue));
		}

		// Returning true lets the framework persist the new value.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.v(TAG, "onActivityResult " + requestCode + " " + resultCode);

		if (requestCode == REQ_NEW_PASSWORD)
		{
			if (resultCode == LockScreen.RES_SUCCESS)
			{
				// The restart rebuilds the screen with the new method's section. The setValue
				// below still runs on this instance and stores the choice, because finish and
				// recreate do not end the current method.
				restartActivity();

				// set the new lock method
				mLockMethodPreference.setValue(mNewLockMethodName);
			}
			else
			{
				Toast.makeText(this, R.string.lock_method_password_failure,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void restartActivity()
	{
		// recreate is only available from Honeycomb on; older versions relaunch the same intent
		// after finishing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			Intent i = getIntent();
			finish();
			startActivity(i);
		}
		else
		{
			recreate();
		}
	}
}
