/*
 * Shows one profile's app lists as swipeable pages tied to action bar tabs, with the profile name
 * in the action bar. Building the screen waits until GlobalState is initialized: if it is not,
 * InitializeActivity runs first and onActivityResult calls onInitializeDone, which builds the
 * view. Rename and delete dialogs report back through onDialogPositiveClick, which tells them
 * apart by fragment tag. onResume restarts initialization when process state is lost and shows the
 * lock screen when the user returns from another app. mCommingFromMyPackage, set on creation and
 * on each activity result, keeps returns from this app's own screens from triggering the lock
 * screen.
 */
package com.jaldaro.appprotector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.bellebex.protectpronew.R;
import com.jaldaro.appprotector.locks.LockScreen;
import com.crashlytics.android.Crashlytics;

/**
 * An activity representing a single Profile detail screen.
 */
public class ProfileDetailActivity extends ActionBarActivity
                                   implements ProfileDetailFragment.onProfileDataChangedListener,
                                              DialogResultListener,
                                              GlobalState.OnInitializeListener {
    /**
     * Result code passed back to the caller when initialization is cancelled or the lock screen
     * does not succeed.
     */
    public static final int RES_AUTHENTICATE_FAILURE = 10;
    private static final String TAG = "ProfileDetailActivity";
    private static final int REQ_LOGIN_PASSWORD = 2;
    private static final int REQ_INITIALIZE = 1;
    private static final int REQ_INITIALIZE_FROM_RESUME = 3;
    /**
     * Static, so it is shared by every instance and outlives activity recreation while the process
     * lives; it stops onResume from starting a second initialization.
     */
    private static boolean mInitializing = false;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private int mAppListType;
    private ProfileDB mProfileDB;
    private Profile mProfile;
    private EditText mProfileName;
    private int mProfilePos;
    private GlobalState mState;
    /**
     * True on creation and after each activity result. An onResume that needs no action clears it,
     * so a later resume with it false means the user came back from elsewhere.
     */
    private boolean mCommingFromMyPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mState = (GlobalState) getApplication();

        mCommingFromMyPackage = true;

        // An earlier instance left initialization pending, so finishActivity is requested for both
        // initialize codes and the flag is reset before the check is made again.
        if (mInitializing) {
            finishActivity(REQ_INITIALIZE);
            finishActivity(REQ_INITIALIZE_FROM_RESUME);
            mInitializing = false;
        }
        if (!mState.initialized()) {
            mInitializing = true;
            InitializeActivity.initialize(this, REQ_INITIALIZE);
        }
        else {
            onInitializeDone();
        }
    }

    private void initMainView() {
        setContentView(R.layout.activity_profile_detail);

        // The extra is a position in the profile DB; when it is missing, the screen falls back to
        // the first profile.
        mProfilePos = getIntent().getIntExtra(ProfileDetailFragment.ARG_PROFILE_ID, -1);
        if(mProfilePos == -1) {
            Log.e(TAG, "Invalid ARG_PROFILE_ID or missing");
            mProfilePos = 0;
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        // Every page is built for this profile position, and the page index selects the list type.
        mPagerAdapter = new ProfileSlidePagerAdapter(getSupportFragmentManager(), mProfilePos);
        mPager.setAdapter(mPagerAdapter);

        final ActionBar actionBar = getSupportActionBar();
        mState = (GlobalState) getApplication();

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mProfileDB = mState.getProfileDB();
        mProfile = mProfileDB.get(mProfilePos);

        // Page and tab index to start on, FRAGMENT_ALL by default; onBackPressed returns to this
        // page.
        mAppListType = getIntent().getIntExtra(ProfileDetailFragment.ARG_FRAGMENT_TYPE, ProfileDetailFragment.FRAGMENT_ALL);
        mPager.setCurrentItem(mAppListType);

        if (mProfilePos == -1) {
            Crashlytics.log("ProfileDetailActivityARG_PROFILE_ID not passed in the starting intent");
        }
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Selecting a tab moves the pager to the same index, because tabs and pages both follow
        // the order of TITLE.
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                mPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }
        };

        // One tab per TITLE entry, in the same order as the adapter's pages, so tab and page
        // indexes match.
        for (int i = 0; i < ProfileDetailFragment.TITLE.length; i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(ProfileDetailFragment.TITLE[i])
                            .setTabListener(tabListener));
        }
        actionBar.setSelectedNavigationItem(mAppListType);
        mPager.setOnPageChangeListener(new AppRefreshingOnPageChangeListener(mPager, new TabController(actionBar)));



        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // The profile name sits in a custom action bar view, and a rename updates this field
        // through onDialogPositiveClick.
        View textView = View.inflate(this.getApplicationContext(),
                R.layout.actionbar_profile_details, null);
        mProfileName = (EditText) textView.findViewById(R.id.profile_name);
        mProfileName.setText(mProfile.getName());
        mProfileName.setSelectAllOnFocus(true);
        actionBar.setCustomView(textView);
        // setDisplayOptions replaces all options, so this final call shows the home icon, Up and
        // the custom view together.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.

                i = new Intent(this, ProfileListActivity.class);
                // CLEAR_TOP returns to an existing list activity instead of stacking a new one on
                // top of it.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The pager is null while initialization is pending and the view is not built. Example: if
        // the screen opened on page 0 and the user swiped to page 2, Back goes to page 0 and a
        // second Back leaves.
        if (mPager == null) {
            super.onBackPressed();
        } else if (mPager.getCurrentItem() == mAppListType) {
            super.onBackPressed();
        } else {
            mPager.setCurrentItem(mAppListType);
        }
    }

    @Override
    public void onProfileDataChanged() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG , "onResume ");
        // Sequence: onCreate sets mCommingFromMyPackage and the first resume clears it. After the
        // user leaves and comes back, the flag is false, so the lock screen is shown and
        // AUTHENTICATING blocks a repeat. The lock screen's result sets the flag again, and the
        // next resume resets both.
        if (!mInitializing && !mState.initialized()) {
            // Activity killed - should reinitialize
            mInitializing = true;
            InitializeActivity.initialize(this, REQ_INITIALIZE_FROM_RESUME);
        }
        else if (!mCommingFromMyPackage & !GlobalState.AUTHENTICATING && !GlobalState.SETTINGS.isEnable() &&
                 !GlobalState.SETTINGS.getFirstRun()) {
            // If comming from a different package and not in a process of authenticating a lock
            // should authenticate
            GlobalState.AUTHENTICATING = true;
            LockScreen.showLockScreenForMyPackage(this,REQ_LOGIN_PASSWORD);
        }
        else {
            // Reached on resumes that need no authentication, including the one after a successful
            // lock screen; clearing the flag arms the check for the next return from another app.
            GlobalState.AUTHENTICATING = false;
            mCommingFromMyPackage = false;
        }
    }

    @Override
    public void onProfileRenameAction(Profile profile) {
        // onDialogPositiveClick compares the tag set here to route the answer.
        DialogFragment renameDialog = ProfileRenameDialogFragment.newInstance(profile.getName());
        renameDialog.show(getSupportFragmentManager(), TAG_RENAME_DIALOG);
    }

    @Override
    public void onProfileDeleteAction(Profile profile) {
        DialogFragment deleteDialog = ProfileDeleteDialogFragment.newInstance();
        deleteDialog.show(getSupportFragmentManager(), TAG_DELETE_DIALOG);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialogFragment) {
        // Rename changes the profile through setName, which marks it dirty and notifies its
        // observer, and then shows the new name in the action bar.
        if(dialogFragment.getTag().equals(TAG_RENAME_DIALOG)) {
            String renameTo = ((ProfileRenameDialogFragment) dialogFragment).getRenameTo();
            mProfile.setName(renameTo);
            mProfileName.setText(renameTo);
        }

        if(dialogFragment.getTag().equals(TAG_DELETE_DIALOG)) {
            Intent i = new Intent(this, ProfileListActivity.class);
            // The profile is removed before leaving, and the list activity is reached with
            // CLEAR_TOP.
            mProfileDB.removeProfile(mProfile);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, i);
        }

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Do nothing
    }

    @Override
    public void onInitializeDone() {
        // Clears the static flag so onResume can start initialization again if state is later
        // lost.
        mInitializing = false;
        initMainView();
    }


    /**
     * Pager adapter creating a ProfileDetailFragment of the given profile for each tab
     */
    public static class ProfileSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Profile position passed unchanged to every page.
         */
        int mProfileId;

        public ProfileSlidePagerAdapter(FragmentManager fm, int profileId) {
            super(fm);
            mProfileId = profileId;
        }

        @Override
        public Fragment getItem(int i) {
            // Each page gets its type index and profile position as arguments;
            // FragmentStatePagerAdapter can destroy and recreate pages, and the arguments are
            // restored with them.
            ProfileDetailFragment fragment = new ProfileDetailFragment();
            Bundle supportedArgs = new Bundle();
            supportedArgs.putInt(ProfileDetailFragment.ARG_FRAGMENT_TYPE, i);
            supportedArgs.putInt(ProfileDetailFragment.ARG_PROFILE_ID, mProfileId);
            fragment.setArguments(supportedArgs);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ProfileDetailFragment.TITLE[position];
        }

        @Override
        public int getCount() {
            return ProfileDetailFragment.TITLE.length;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child activity that returns counts as this app, so the resume that follows does not
        // show the lock screen.
        mCommingFromMyPackage = true;
        if (requestCode == REQ_INITIALIZE) {
            // Other codes are only logged.
            if (resultCode == InitializeActivity.RES_SUCCESS) {
                Log.v(TAG, "Initialize activity returns success");
                onInitializeDone();
            } else if (resultCode == InitializeActivity.RES_USER_CANCELLED) {
                Log.v(TAG, "Initialize activity returns user cancelled");
                setResult(RES_AUTHENTICATE_FAILURE);
                finish();
            } else {
                Log.w(TAG,"Received intent from killed initialize task " + REQ_INITIALIZE);
            }
        }

        if (requestCode == REQ_INITIALIZE_FROM_RESUME) {
            // Cleared whatever the result, so a later resume can retry.
            mInitializing = false;
            // On resume, success needs nothing more because the main view is already built.
            if (resultCode != InitializeActivity.RES_SUCCESS) {
                if (resultCode == InitializeActivity.RES_USER_CANCELLED) {
                    setResult(RES_AUTHENTICATE_FAILURE);
                    finish();
                } else {
                    Log.w(TAG,"Received intent from killed initialize task " + REQ_INITIALIZE_FROM_RESUME);
                }
            }
        }

        if(requestCode == REQ_LOGIN_PASSWORD) {
            // Any result other than RES_SUCCESS, including Back on the lock screen, finishes with
            // RES_AUTHENTICATE_FAILURE.
            if(resultCode != LockScreen.RES_SUCCESS) {
                GlobalState.AUTHENTICATING = false;
                setResult(RES_AUTHENTICATE_FAILURE);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


}
