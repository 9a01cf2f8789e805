/*
 * Sends a lock request to the right key screen and acts on its result. onCreate starts key
 * creation when KEY_CHANGE_KEY is present. Otherwise it starts an unlock check for the pattern or
 * password method stored in Setting, or creation if no key was passed. Each child screen is
 * started for result. onActivityResult saves a newly created key and method, or after a successful
 * check opens the package, calls setEnable(false), or returns to this app; a failed check sends
 * the user home. The static helpers build the intents that start this screen.
 */
package com.jaldaro.appprotector.locks;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;
import com.jaldaro.appprotector.GlobalState;
import com.jaldaro.appprotector.MProfileService;
import com.jaldaro.appprotector.recovery.AccessRecoveryActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pattern or password screen to unlock a package, or to create a new lock key.
 * @see AccessRecoveryActivity 
 * @see ComparePasswordActivity 
 * @see ChoosePasswordActivity 
 */
public class LockScreen extends FragmentActivity {
	
	/**
	 * Request codes for the child screens; onActivityResult switches on them.
	 */
	private static final int REQ_ENTER_PATTERN = 1;
	private static final int REQ_CREATE_PATTERN = 2;
	private static final int REQ_CREATE_PASSWORD = 3;
	private static final int REQ_COMPARE_PASSWORD = 4;
	private static final String TAG = "LockScreen";

	/**
	 * onCreate only tests this for presence: any non-null string selects key creation instead of
	 * unlocking.
	 */
	private static final String KEY_CHANGE_KEY = "change_key";
	/**
	 * A {@link LockMethod} object.
	 * Defaults to the current lock method.
	 */
	private static final String KEY_CHANGE_LOCK_METHOD = "change_key_lock_method";

	public static final String KEY_PKG_NAME = "pkg_name";
	public static final String KEY_LOCK_METHOD = "lock_method";
	public static final String KEY_LOCK_KEY = "lock_key";

	/**
	 * Boolean extra; after a successful check it calls setEnable(false) on GlobalState.SETTINGS
	 * and MProfileService.update instead of opening the locked package.
	 */
	public static final String EXTRA_UNLOCK = "unlock";
	/**
	 * Boolean extra set by showLockScreenForMyPackage; after a successful check it finishes back
	 * to the caller without moving the task to the back.
	 */
	private static final String KEY_LOCK_ME="lock_me";
	
	/**
	 * Read from Setting in onCreate; it decides which kind of check an unlock request shows.
	 */
	private LockMethod mLockMethod;

	/**
	 * Key to check against, taken from the KEY_LOCK_KEY extra; it is replaced by the new key after
	 * a successful creation.
	 */
	private String mLockKey;
    /**
     * Package being unlocked; goToApp and goToMyApp record it as the last package in Setting.
     */
    private String mLockPackage;

	private Setting mSettings;

	/**
	 * Result codes returned to the caller; RES_SUCCESS has the same value, 42, as the child
	 * screens' success codes.
	 */
	public static final int RES_SUCCESS = 42;
	public static final int RES_FAILURE = 2;

	public static enum LockMethod {
		PATTERN, PASSWORD
	};

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings=new Setting(this);
        Log.v(TAG, "onCreate");
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lock_screen);
        // Unlocking uses the stored method; in change mode it is only the fallback when no method
        // extra was given.
        mLockMethod = mSettings.getLockMethod();
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras.getString(KEY_CHANGE_KEY) != null) {// <--to change
                                                                // the key
            LockMethod lockMethod = (LockMethod) intentExtras
                    .get(KEY_CHANGE_LOCK_METHOD);
            // createNewLockPassword can pass a null method, in which case the stored method is
            // kept.
            if (lockMethod == null) {
                lockMethod = mLockMethod;
            }
            Log.v(TAG, "Changing key to " + lockMethod);
            if (lockMethod == LockMethod.PATTERN) {
                Intent intent = new Intent(
                        LockPatternActivity.ACTION_CREATE_PATTERN, null, this,
                        LockPatternActivity.class);
                startActivityForResult(intent, REQ_CREATE_PATTERN);
            } else {
                Intent intent = new Intent(this,ChoosePasswordActivity.class);
                startActivityForResult(intent,REQ_CREATE_PASSWORD);
            }
        } else {// <-- call for unlocking the app

            mLockPackage = intentExtras.getString(KEY_PKG_NAME);
            mLockKey = intentExtras.getString(KEY_LOCK_KEY);
            if (mLockMethod == LockMethod.PATTERN) {
                // No key yet, so the user creates one instead of being checked, and the result is
                // handled as a creation.
                if (mLockKey == null) {
                    Intent intent = new Intent(
                            LockPatternActivity.ACTION_CREATE_PATTERN, null,
                            this, LockPatternActivity.class);
                    startActivityForResult(intent, REQ_CREATE_PATTERN);
                } else {
                    // display the compare lock pattern activity
                    Intent intent = new Intent(
                            LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                            this, LockPatternActivity.class);
                    // pass the saved lock pattern
                    intent.putExtra(LockPatternActivity.EXTRA_PATTERN,
                            mLockKey.toCharArray());

                    // this is to show "Forgot Pattern" button
                    intent.putExtra(
                            LockPatternActivity.EXTRA_INTENT_ACTIVITY_FORGOT_PATTERN,
                            new Intent(this,
                                    AccessRecoveryActivity.class));

                    // The saved key string is passed as the char array form that creation returns;
                    // see REQ_CREATE_PATTERN in onActivityResult.
                    startActivityForResult(intent, REQ_ENTER_PATTERN);
                }
            } else if (mLockMethod == LockMethod.PASSWORD) {
                if (mLockKey == null) {
                    Intent intent = new Intent(this,
                            ChoosePasswordActivity.class);
                    startActivityForResult(intent, REQ_CREATE_PASSWORD);
                } else {
                    Intent intent = new Intent(this,
                            ComparePasswordActivity.class);
                    intent.putExtra(ComparePasswordActivity.EXTRA_PASSWORD,
                            mLockKey);
                    startActivityForResult(intent, REQ_COMPARE_PASSWORD);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_LOCK_KEY, mLockKey);
    }

    /**
     * Handles the result of the pattern or password screen: stores a newly created key,
     * or unlocks / goes home after a compare.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CREATE_PATTERN:
                if (resultCode == RESULT_OK) {
                    Log.v(TAG, "Create pattern ok");
                    char[] pattern = data
                            .getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                    // Converts the returned char array to the String form saved through
                    // setLockKey; onCreate turns it back into a char array when comparing.
                    mLockKey = new String(pattern);
                    Log.v(TAG,"mLockKey set");
                    mSettings.setLockKey(mLockKey);
                    mSettings.setLockMethod(LockMethod.PATTERN);
                    MProfileService.update(this, getPackageName());
                    setResult(RES_SUCCESS);
                } else {
                    Log.v(TAG, "Create pattern fail");
                    setResult(RES_FAILURE);
                }
                // Creation ends here whether it succeeded or not, and the caller reads RES_SUCCESS
                // or RES_FAILURE.
                goBackToParent();
                break;
    
            case REQ_ENTER_PATTERN:
                if (resultCode == Activity.RESULT_OK) {
                    // KEY_LOCK_ME is tested before EXTRA_UNLOCK, so when both are set the caller
                    // just gets RES_SUCCESS back.
                    if(getIntent().getBooleanExtra(KEY_LOCK_ME, false)){
                        goToMyApp();
                    }else if (getIntent().getBooleanExtra(EXTRA_UNLOCK,
                                false)) {
                            GlobalState.SETTINGS.setEnable(false);
                            MProfileService.update(this);
                            finish();
                    } else {
                        goToApp();
                    }
                } else if (resultCode == LockPatternActivity.RESULT_FORGOT_PATTERN) {
                    // forgotten: the recovery screen the pattern screen started stays on top
                    finish();
                } else {
                    // any other result (cancelled, too many tries): go home
                    Log.w(TAG,
                            "Undefined result code behavior " + resultCode);
                    goHome();
                }
                break;
            case REQ_COMPARE_PASSWORD:
                // Any other result goes home, including ComparePasswordActivity's result after too
                // many wrong entries and a cancelled screen.
                if(resultCode==ComparePasswordActivity.RES_SUCCESS){
                    if(getIntent().getBooleanExtra(KEY_LOCK_ME, false)){
                        goToMyApp();
                    }else if (getIntent().getBooleanExtra(EXTRA_UNLOCK, false)) {
                        GlobalState.SETTINGS.setEnable(false);
                        MProfileService.update(this);
                        finish();
                    } else {
                        goToApp();
                    }
                }else if(resultCode==PinActivityWithLettersAndRecovery.RES_FORGOT_PASSWORD){
                    // forgotten: the recovery screen the password screen started stays on top
                    finish();
                }else{
                    goHome();
                }
                break;
            case REQ_CREATE_PASSWORD:
                if (resultCode == ChoosePasswordActivity.RES_SUCCESS) {
                    // Key and method are stored together, since onCreate later picks the screen
                    // from the stored method.
                    mLockKey = data.getStringExtra(ChoosePasswordActivity.EXTRA_PASSWORD);
                    mSettings.setLockKey(mLockKey);
                    mSettings.setLockMethod(LockMethod.PASSWORD);
                    MProfileService.update(this);
                    setResult(RES_SUCCESS);
                } else {
                    setResult(RES_FAILURE);
                }
                goBackToParent();
                break;
            default:
                break;
        }
    }

    /**
     * Only finishes; the caller sees whatever result was set just before.
     */
    private void goBackToParent() {
        finish();
    }

    /**
     * Sets the free flag and last package in Setting and calls statusChangeUnlock. Unlike
     * goToMyApp, it also moves this task to the back, taking this screen out of the foreground
     * before it finishes.
     */
    private void goToApp() {
        mSettings.setFree(true);
        mSettings.setLastPkg(mLockPackage);
        Log.v(TAG, "last package set to " + mLockPackage);
        MProfileService.statusChangeUnlock(this);
        moveTaskToBack(true);
        
        setResult(RES_SUCCESS);
        finish();
    }
    
    private void goToMyApp(){
        Log.v(TAG,"goToMyApp");
        mSettings.setFree(true);
        mSettings.setLastPkg(mLockPackage);
        Log.v(TAG, "last package set to " + mLockPackage);
        MProfileService.statusChangeUnlock(this);
        setResult(RES_SUCCESS);
        finish();
    }

    /**
     * Sends the user to a home screen. With several home activities, an implicit intent could open
     * the chooser, so the method picks the first one whose package has a preferred activity and
     * launches it by class name. If none has one, the first in the list is used. Example: with
     * three launchers where only the second is preferred, the loop stops at j = 1.
     */
    private void goHome() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);

        final List<ResolveInfo> pkgAppsList = getPackageManager()
                .queryIntentActivities(mainIntent, 0);

        if (pkgAppsList.size() > 1) {// if more than one HOME-like activity,
                                     // "app chooser" pops up
            // get top priority
            final ArrayList<ComponentName> componentList = new ArrayList<ComponentName>();
            final ArrayList<IntentFilter> intentFilterList = new ArrayList<IntentFilter>();

            final PackageManager mpm = getPackageManager();
            ResolveInfo ri = pkgAppsList.get(0);

            for (int j = 0; j < pkgAppsList.size(); j++) {
                mpm.getPreferredActivities(intentFilterList, componentList,
                        pkgAppsList.get(j).activityInfo.packageName);
                if (!componentList.isEmpty()) {
                    ri = pkgAppsList.get(j);
                    break;
                } else {// none preferred, so clear lists
                    componentList.clear();
                    intentFilterList.clear();
                }

            }

            // now with the Component Name, you can launch the Home desktop
            // activity
            Intent homeIntent = new Intent();
            homeIntent.setAction(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setClassName(ri.activityInfo.packageName,
                    ri.activityInfo.name);
            startActivity(homeIntent);
        } else {// if just one
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        }
        // Finishes without setting a result, so a caller waiting for one receives RESULT_CANCELED.
        finish();
    }
	
	/**
	 * Starts this screen in key-creation mode. lockMethod may be null to keep the stored method,
	 * and the caller's onActivityResult gets RES_SUCCESS or RES_FAILURE for reqCode.
	 */
	public static void createNewLockPassword(Activity activity,int reqCode,LockMethod lockMethod){
        Intent intent = new Intent(activity, LockScreen.class);
        intent.putExtra(LockScreen.KEY_CHANGE_KEY,"");
        intent.putExtra(LockScreen.KEY_CHANGE_LOCK_METHOD,lockMethod);
        activity.startActivityForResult(intent,reqCode);
	}
	
	/**
	 * Asks the user to unlock this app itself, with the package, method and key taken from
	 * GlobalState.SETTINGS. KEY_LOCK_ME sends success to goToMyApp, so the caller gets
	 * RES_SUCCESS, while a failed check goes home instead.
	 */
	public static void showLockScreenForMyPackage(Activity activity,int reqCode){
	    Intent i = new Intent(activity,LockScreen.class);
        i.putExtra(LockScreen.KEY_PKG_NAME, activity.getPackageName());
        i.putExtra(LockScreen.KEY_LOCK_METHOD, GlobalState.SETTINGS.getLockMethod());
        i.putExtra(LockScreen.KEY_LOCK_KEY, GlobalState.SETTINGS.getLockKey());
        i.putExtra(LockScreen.KEY_LOCK_ME,true);
        
        activity.startActivityForResult(i,reqCode);
	}

    /*
     * (non-Javadoc) 
     * @see
     * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
     * )
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
}
