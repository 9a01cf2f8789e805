/*
 * Runs the app's main screen: the profile list, the global protection switch in the action bar,
 * and the first-start flow. onCreate either starts InitializeActivity or calls onInitializeDone
 * directly. On a first run, onInitializeDone goes to a lock screen if the lock method was
 * migrated, or to the tutorial if not; onActivityResult then chains the tutorial and
 * first-password steps by request code. The switch and the results write the stored enable setting
 * and GlobalState.ENABLED, notify MProfileService, and show or hide croutons. The static
 * mInitializing flag, GlobalState.AUTHENTICATING and mCommingFromMyPackage together decide when
 * onResume restarts initialization or shows the lock screen.
 */
package com.jaldaro.appprotector;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.ToggleButton;

import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;
import com.jaldaro.appprotector.locks.LockScreen;
import com.crashlytics.android.Crashlytics;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * An activity representing a list of Profiles. On handsets, the activity presents a list of items, which when
 * touched, lead to a {@link ProfileDetailActivity} representing item details. When the layout contains a pager part,
 * the activity presents the list of items and item details side-by-side using two panes.
 * <p>
 * The list of profiles is a {@link ProfileListFragment}.
 * <p>
 * This activity also implements the {@link ProfileListFragment.OnProfileSelectedListener} interface to listen for
 * item selections.
 */
public class ProfileListActivity extends ActionBarActivity implements ProfileListFragment.OnProfileSelectedListener,
		ProfileDetailFragment.onProfileDataChangedListener, DialogResultListener {
	/**
	 * Action bar switch. Its checked state is kept equal to mSettings.isEnable() and
	 * GlobalState.ENABLED.
	 */
	private CompoundButton mActiveIndicator;
	private ViewPager mPager;
	/**
	 * Kept so the previous crouton can be cancelled before a new one is shown, leaving one
	 * protection warning at a time.
	 */
	private Crouton mProtectionCrouton;
	private Crouton mEmailsCrouton;
	
	/**
	 * Request codes for the activities started from here
	 */
	private static final int REQ_TUTORIAL = 2;
	/**
	 * onActivityResult tells these results apart, so each value must stay distinct.
	 */
	private static final int REQ_FIRST_PASSWORD = 3;
	/**
	 * Two initialize codes exist because only REQ_INITIALIZE calls onInitializeDone on success;
	 * REQ_INITIALIZE_FROM_RESUME only clears mInitializing.
	 */
	private static final int REQ_INITIALIZE = 4;
	private static final int REQ_LOGIN_PASSWORD = 5;
	public static final int REQ_DETAIL = 6;
	public static final int REQ_SETTINGS = 7;
	public static final int REQ_TUTORIAL_MANUAL = 8;
	private static final int REQ_INITIALIZE_FROM_RESUME = 9;
	
	/**
	 * With a security answer stored, showNoEmailsCrouton shows the reminder on every tenth call.
	 * Starting from 0, nine calls raise the count to 9; the tenth sees 9 + 1 = 10, shows the
	 * reminder and resets the count to 0.
	 */
	private static final int IF_EMAIL_MISSING_REMIND_OF_QUESTION_EVERY = 10;
	
	private TabHost mTabHost;
	/**
	 * Guards initializeTabsAndPager so the two tabs are added only once per layout.
	 */
	private boolean mTabsSetup;
	/**
	 * Whether or not the activity is in two-pane mode
	 */
	private boolean mTwoPane = false;

	private ProfileListFragment mFragment;

	private ProfileDetailActivity.ProfileSlidePagerAdapter mPagerAdapter;

	private Setting mSettings;
	private static final String TAG = "ProfileListActivity";
	/**
	 * Profile waiting for a name from the rename or new-profile dialog; read again in
	 * onDialogPositiveClick and onDialogNegativeClick.
	 */
	private Profile mProfileToRename;

	private GlobalState mState;

	/**
	 * Static, so it survives the activity being recreated on rotation; onCreate uses it to detect
	 * an initialization started by the previous instance.
	 */
	private static boolean mInitializing = false;
	
	/**
	 * Set when the activity is reached from within this app, so the lock screen is not shown again
	 */
	private boolean mCommingFromMyPackage;

	/**
	 * Set when the first-run lock screen is shown after a migration. A successful
	 * REQ_LOGIN_PASSWORD result then starts the tutorial and clears it.
	 */
	private boolean mFirstLockScreenAfterMigration;
	
	
	/**
	 * Profile waiting for confirmation from the delete dialog.
	 */
	private Profile mProfileToDelete;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		
		// A launch with FLAG_ACTIVITY_CLEAR_TOP counts as a return from inside the app, so the
		// next onResume skips the lock screen.
		if( (getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 )
			mCommingFromMyPackage = true;

		mSettings = new Setting(this);
		mState = (GlobalState) getApplication();
		
		// if initialization is running from previous rotation screen, stop it
		// and restart
		if( mInitializing ) {
			// Either request may still be running from the old instance, so both are finished
			// before initialization starts over.
			finishActivity(REQ_INITIALIZE);
			finishActivity(REQ_INITIALIZE_FROM_RESUME);
			mInitializing = false;
		}
		
		// if the state's not initialized yet go through initialization
		if (!mInitializing && (!mState.initialized())) {
			mInitializing = true;
			// setContentView is deferred until this request returns RES_SUCCESS and
			// onActivityResult calls onInitializeDone.
			InitializeActivity.initialize(this, REQ_INITIALIZE);
		} else {
			if( !mInitializing )
				onInitializeDone();
		}
		
		
		// custom ActionBar layout
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		View view = View.inflate(getApplicationContext(), R.layout.actionbar, null);
		actionBar.setCustomView(view, lp);

		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Before Ice Cream Sandwich, a click listener is used and the stored setting is
			// inverted on each click.
			mActiveIndicator = (ToggleButton) view.findViewById(R.id.action_global_lock);
			mActiveIndicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchActiveState(!mSettings.isEnable());					
				}
			});	
		} else {
			mActiveIndicator = (CompoundButton) view.findViewById(R.id.action_global_lock);
			// The state is set before the listener is attached, so this initial value does not
			// call switchActiveState.
			mActiveIndicator.setChecked(mSettings.isEnable());
			
			// the listener readjusts our settings because of locked/unlocked state change
			mActiveIndicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
					switchActiveState(isChecked);	
				}});
		}
			
		// anyway
		if (mActiveIndicator != null ) {
			// Runs for both branches. It copies the stored state into GlobalState.ENABLED and
			// shows or removes the protection-off crouton to match.
			mActiveIndicator.setChecked(mSettings.isEnable());
			GlobalState.ENABLED = mActiveIndicator.isChecked();
			toggleProtectionCrouton();
		}
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME);

	}

	/**
	 * Called from onCreate when the state is already initialized, or from onActivityResult after
	 * REQ_INITIALIZE succeeds. The layout is inflated here, so the list fragment exists only after
	 * this point.
	 */
	public void onInitializeDone() {
		Log.v(TAG, "onInitializeDone !!!");
		setContentView(R.layout.activity_profile_list);
		mInitializing = false;		
		
		// Get a reference for the list fragment
		mFragment = (ProfileListFragment) getSupportFragmentManager().findFragmentById(R.id.profile_list);

		// tablet layout: setting up the tab host for when user uses this layout
		if (findViewById(R.id.pager_part) != null) {
			// The layout has a pager part, so details are shown beside the list. Tabs are built on
			// the first selection.
			mTwoPane = true;
			mTabsSetup = false;

		}

		if (mSettings.getFirstRun()) {
			if (mSettings.lockMethodMigrated()) {
				// if lock method is migrated to new app, request password
				GlobalState.AUTHENTICATING = true;
				mFirstLockScreenAfterMigration = true;
				LockScreen.showLockScreenForMyPackage(this, REQ_LOGIN_PASSWORD);
			} else {
				// if lock method isn't migrated, then we just run the tutorial
				Intent tutorial = new Intent(this, OverlayTutorial.class);
				startActivityForResult(tutorial, REQ_TUTORIAL);
				// Protection stays off until the user creates a password after the tutorial
				// (REQ_TUTORIAL, then REQ_FIRST_PASSWORD, which enables it on success).
				mSettings.setFirstRun(false);
				mSettings.setEnable(false);
			}
		} else {
			// If not a first run
			if (mSettings.isEnable()) {
				// The service is started only while protection is on.
				startService(new Intent(this, MProfileService.class));
				if( Util.getDeviceEmails(this).size() == 0 ) {
					showNoEmailsCrouton();
				}
			}
			toggleProtectionCrouton();
		}
	}

	/**
	 * Shows one of two croutons. If a security answer is stored, it shows a periodic reminder of
	 * the question. If not, it shows a permanent alert that the device has no email accounts.
	 * Tapping either one opens showSecurityQuestionDialog, and both dialog buttons call this
	 * method again.
	 */
	private void showNoEmailsCrouton() {
		String text; Style style;
		if( mSettings.getSecurityAnswer().length() > 0 ) {
			int questionRemindedSince = mSettings.getQuestionRemindedSince();
			if( questionRemindedSince + 1 < IF_EMAIL_MISSING_REMIND_OF_QUESTION_EVERY ) {
				mSettings.setQuestionRemindedSince(questionRemindedSince + 1);
				
				// Skipped calls still remove an emails crouton left from an earlier call. After
				// the user confirms the dialog, the count becomes 1 and the crouton disappears.
				if( mEmailsCrouton != null ) {
					Crouton.clearCroutonsForActivity(this);
					mEmailsCrouton = null;
				}
				
				return;
			} else {
				mSettings.setQuestionRemindedSince(0);
				// Example: a stored question "Pet?" gives the confirm_question text followed by a
				// space and "Pet?" in quotes.
				text = getResources().getString(R.string.confirm_question) + " \"" + mSettings.getSecurityQuestion() + "\"";
				style = Style.CONFIRM;
			}
		} else {
			text = getResources().getString(R.string.no_device_emails);
			Style.Builder sb = new Style.Builder(Style.ALERT);
			Configuration.Builder cb = new Configuration.Builder();
			// Infinite duration: the alert stays until it is cleared.
			cb.setDuration(Configuration.DURATION_INFINITE);

			sb.setConfiguration(cb.build());
			style = sb.build();
		}
		
		// Clears the activity's croutons before adding this one.
		if( mEmailsCrouton != null ) {
			Crouton.clearCroutonsForActivity(this);
			mEmailsCrouton = null;
		}
		
		mEmailsCrouton = Crouton.makeText(this, text, style);
		mEmailsCrouton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSecurityQuestionDialog();
			}
		});
		mEmailsCrouton.show();		
	}

	/**
	 * The fields are prefilled with the stored question and answer. OK saves both texts as typed,
	 * even if empty. If the answer is left empty, the next showNoEmailsCrouton shows the no-emails
	 * alert again.
	 */
	public void showSecurityQuestionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater =	(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_set_security_question, null);		
		final EditText question = ((EditText)view.findViewById(R.id.set_security_question));
		final EditText answer = ((EditText)view.findViewById(R.id.set_security_answer));
		
		question.setText(mSettings.getSecurityQuestion());
		answer.setText(mSettings.getSecurityAnswer());
		 builder.setView( view)				// Add action buttons
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                	   mSettings.setSecurityQuestion(question.getText().toString());
                	   mSettings.setSecurityAnswer(answer.getText().toString());
                	   
                	   showNoEmailsCrouton();
                   }
               })
               .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            	   public void onClick(DialogInterface dialog, int id) {
            		   showNoEmailsCrouton();
            	   }
               })
               .setTitle(R.string.security_question);
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * Callback method from {@link ProfileListFragment.OnProfileSelectedListener} indicating that the item with the
	 * given ID was selected
	 */
	@Override
	public void onItemSelected(int id) {
		// In two-pane mode, the pager opens on the all-apps page in this window. Otherwise the
		// detail activity is started for a result, so a REQ_DETAIL authentication failure can
		// finish this screen.
		if (mTwoPane) {
			// Creating a pager with the selected activity as current fragment
			initializeTabsAndPager(id, ProfileDetailFragment.FRAGMENT_ALL);

		} else {
			Intent detailIntent = new Intent(this, ProfileDetailActivity.class);
			detailIntent.putExtra(ProfileDetailFragment.ARG_PROFILE_ID, id);
			startActivityForResult(detailIntent, REQ_DETAIL);
		}
	}

	/**
	 * Persists the new state, pushes it to GlobalState.ENABLED, and has MProfileService update
	 * with this package name. It then refreshes the list and the crouton.
	 */
	public void switchActiveState(boolean state) {
		GlobalState.ENABLED = state;
		mSettings.setEnable(state);
		mActiveIndicator.setChecked(state);
		MProfileService.update(this, getPackageName());
		
		// refresh elements
		if (mActiveIndicator != null)
			mActiveIndicator.setChecked(state);
		
		if( mFragment != null && mFragment.mAdapter != null) {
			mFragment.mAdapter.notifyDataSetChanged();
		}
		
		toggleProtectionCrouton();

		// Turning protection on with no lock key starts password creation. A failed
		// REQ_FIRST_PASSWORD result calls back here with false.
		if (state && mSettings.getLockKey() == null) {
			Log.v(TAG, "lock key not set, set initial");
			LockScreen.createNewLockPassword(this, REQ_FIRST_PASSWORD, mSettings.getLockMethod());
		}
	}

	void toggleProtectionCrouton() {
		// While protection is off, any old crouton is replaced by a fresh infinite alert.
		if( !GlobalState.ENABLED ) {
			if( mProtectionCrouton != null ) {
				mProtectionCrouton.cancel();
				mProtectionCrouton = null;
			}
			
			Style.Builder sb = new Style.Builder(Style.ALERT);
			Configuration.Builder cb = new Configuration.Builder();
			cb.setDuration(Configuration.DURATION_INFINITE);

			sb.setConfiguration(cb.build());
			Style style = sb.build();
			
			mProtectionCrouton = Crouton.makeText(this, R.string.protection_off, style);
			mProtectionCrouton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicking the indicator flips it. Before ICS the click listener inverts the
					// setting; on later versions the toggled check fires the change listener.
					// Either way, protection is turned back on.
					mActiveIndicator.performClick();
				}
			});
			mProtectionCrouton.show();			
		} else {
			if( mProtectionCrouton != null ) {
				mProtectionCrouton.cancel();
				mProtectionCrouton = null;
			}
		}
	}

	/**
	 * Tab and View Pager initialization
	 * 
	 * @param id
	 */
	private void initializeTabsAndPager(int id, int fragmentToInitialize) {

		// Both the tab index and the pager page use fragmentToInitialize, so tab positions must
		// match the pager's page order.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		if (!mTabsSetup) {
			// Tab host initialization
			mTabHost.setup();

			// Tab 1: Selected Apps
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec("Tab1").setIndicator("Locked");
			tabSpec.setContent(new TabFactory(this));
			mTabHost.addTab(tabSpec);

			// Tab 2: All Apps
			tabSpec = mTabHost.newTabSpec("Tab2").setIndicator("Installed");
			tabSpec.setContent(new TabFactory(this));
			mTabHost.addTab(tabSpec);
			mTabsSetup = true;
		}

		mTabHost.setVisibility(View.VISIBLE);
		mTabHost.setCurrentTab(fragmentToInitialize);

		// Get the view pager
		mPager = (ViewPager) findViewById(R.id.pager_part);

		// Create an instance of Profile Slide pager adapter
		mPagerAdapter = new ProfileDetailActivity.ProfileSlidePagerAdapter(getSupportFragmentManager(), id);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(fragmentToInitialize);

		// Setting up the page change listener
		AppRefreshingOnPageChangeListener pageListener = new AppRefreshingOnPageChangeListener(mPager,
				new TabController(mTabHost));
		mPager.setOnPageChangeListener(pageListener);
		
		ListView list = mFragment.getListView();
		// Set the value of the isSelected in the viewHolder
		// and reset select all
		for (int index = 0; index < list.getChildCount(); index++) {
			ProfileListFragment.ProfileListAdapter.ViewHolder viewHolder = (ProfileListFragment.ProfileListAdapter.ViewHolder) mFragment
					.getListView().getChildAt(index).getTag();
			if (index + list.getFirstVisiblePosition() != id) {
				viewHolder.selected = false;
			} else {
				viewHolder.selected = true;
			}
			mFragment.getListView().getChildAt(index).setTag(viewHolder);
		}
		
		// Refresh the view by notifying the adapter
		BaseAdapter adapter = (BaseAdapter) mFragment.getListAdapter();
		adapter.notifyDataSetChanged();
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				int pos = mTabHost.getCurrentTab();
				mPager.setCurrentItem(pos);
			}
		});
	}

	public void onLockedAppsClicked(View view) {
		// The clicked view's tag must hold the profile's Integer position.
		int position = (Integer) view.getTag();
		onLockedAppsClicked(position);
	}

	public void onLockedAppsClicked(int position) {
		// Same as onItemSelected, but it opens the locked-apps page or tab.
		if (mTwoPane) {
			initializeTabsAndPager(position, ProfileDetailFragment.FRAGMENT_LOCKED);
		} else {
			Intent profileIntent = new Intent(this, ProfileDetailActivity.class);
			profileIntent.putExtra(ProfileDetailFragment.ARG_PROFILE_ID, position);
			profileIntent.putExtra(ProfileDetailFragment.ARG_FRAGMENT_TYPE, ProfileDetailFragment.FRAGMENT_LOCKED);
			startActivityForResult(profileIntent, REQ_DETAIL);
		}
	}

	/**
	 * Returns empty, zero-size views, because the pager, not the tabs, shows the content.
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	@Override
	public void onProfileDataChanged() {
		mFragment.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onProfileRenameAction(Profile currentProfile) {
		// The name is applied when the dialog reports a positive click.
		mProfileToRename = currentProfile;
		ProfileRenameDialogFragment.newInstance(currentProfile.getName()).show(getSupportFragmentManager(),
				TAG_RENAME_DIALOG);

	}
	
	@Override
	public void onProfileDeleteAction(Profile currentProfile) {
		// Deleting from here happens only in two-pane mode; the single-pane case is just logged to
		// Crashlytics.
		if( mTwoPane ) {
			mProfileToDelete = currentProfile;
			ProfileDeleteDialogFragment.newInstance().show(getSupportFragmentManager(), TAG_DELETE_DIALOG);
		} else {
			Crashlytics.log("ProfileDetailActivity should have handled this instead: onProfileDeleteAction");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume ");
		
		// if not initialized and not initializing yet
		if( !mInitializing && !mState.initialized() ) {
			Log.v(TAG, "Imhere1");
			mInitializing = true;
			InitializeActivity.initialize(this, REQ_INITIALIZE_FROM_RESUME);
		} else {			
			Log.v(TAG, "Imhere2 " + mCommingFromMyPackage + " " + GlobalState.AUTHENTICATING );
			// The lock screen appears only when this is not a return from the app's own
			// activities, no lock screen is pending, the stored enable setting is off and this is
			// not a first run.
			if( (!mCommingFromMyPackage  & !GlobalState.AUTHENTICATING) && !mSettings.isEnable() && !mSettings.getFirstRun()) {
				Log.v(TAG, "Lock screen onResume");
				GlobalState.AUTHENTICATING = true;
				LockScreen.showLockScreenForMyPackage(this, REQ_LOGIN_PASSWORD);
			} else {
				// Both flags are reset, so a skip applies to one resume only.
				GlobalState.AUTHENTICATING = false;
				mCommingFromMyPackage = false;
			}
			
			if( !mInitializing &&  Util.getDeviceEmails(this).size() == 0 ) {
				showNoEmailsCrouton();
			}
		}
	
		// if active indicator that is used to visually represent the state is not null
		// and the state represented by active indicator is different from current state
		if (!mInitializing && !GlobalState.AUTHENTICATING && !mSettings.getFirstRun() && mActiveIndicator != null && mActiveIndicator.isChecked() != mSettings.isEnable()) {
			Log.v(TAG, "mActiveIndicator is " + mActiveIndicator.isChecked() + " mSettings is " + mSettings.isEnable() );
			mActiveIndicator.setChecked(mSettings.isEnable());
			GlobalState.ENABLED = mActiveIndicator.isChecked();
			
			if (mFragment != null && mFragment.mAdapter != null) {
				mFragment.mAdapter.notifyDataSetChanged();
			}
			toggleProtectionCrouton();
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Dialogs are told apart by the fragment tag they were shown with.
		String tag = dialog.getTag();
		
		if ( TAG_RENAME_DIALOG.equals(tag) ) {
			String profileNewName = ((ProfileRenameDialogFragment) dialog).getRenameTo();
			mProfileToRename.setName(profileNewName);
			mFragment.getAdapter().notifyDataSetChanged();
		} else if (TAG_NEW_PROFILE_DIALOG.equals(tag)) {
			String profileNewName = ((ProfileRenameDialogFragment) dialog).getRenameTo();
			mProfileToRename.setName(profileNewName);
			mFragment.getAdapter().notifyDataSetChanged();
			
			// Open profile edit
			onItemSelected(mState.getProfileDB().getCount() - 1);
		}  else if( TAG_DELETE_DIALOG.equals(tag) ) {
			mState.getProfileDB().removeProfile(mProfileToDelete);
			mFragment.getAdapter().notifyDataSetChanged();
			
			// Hide apps tab
			mTabHost.setVisibility(View.INVISIBLE); 
		} else {
			Crashlytics.log(Log.WARN, "carrot", "ProfileListActivity onDialogPositiveClick unknown tag " + tag);
		}		
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		String tag = dialog.getTag();
		// Cancelling the new-profile dialog removes the profile just created. A cancelled delete
		// is ignored, and other tags are logged to Crashlytics.
		if(TAG_NEW_PROFILE_DIALOG.equals(tag) ) {
			mState.getProfileDB().removeProfile(mProfileToRename);
			mFragment.getAdapter().notifyDataSetChanged();	
		} else if ( !TAG_NEW_PROFILE_DIALOG.equals(tag) && !TAG_DELETE_DIALOG.equals(tag)) {
			Crashlytics.log(Log.WARN, "carrot", "ProfileListActivity onDialogNegativeClick unknown tag " + tag);
		}
	}

	@Override
	public void onNewProfile(Profile newProfile) {
		mProfileToRename = newProfile;
		// The remembered profile is named or removed once the dialog returns.
		ProfileRenameDialogFragment.newInstance(newProfile.getName(), true).show(
				getSupportFragmentManager(), TAG_NEW_PROFILE_DIALOG);	
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set for every result, so the onResume that follows does not show the lock screen.
		mCommingFromMyPackage = true;
		Log.v(TAG, "Receiving reqCode " + requestCode);
		if (requestCode == REQ_INITIALIZE ) {
			if (resultCode == InitializeActivity.RES_SUCCESS) {
				onInitializeDone();
			} else if( resultCode == InitializeActivity.RES_USER_CANCELLED ) {
				finish();
			} else
				Log.w(TAG, "Received intent from killed initialize task " + REQ_INITIALIZE);
		}
		
		// Cleared for any result; a successful resume-time initialization needs nothing further
		// here.
		if( requestCode == REQ_INITIALIZE_FROM_RESUME )
			mInitializing = false;
		if( requestCode == REQ_INITIALIZE_FROM_RESUME && resultCode != InitializeActivity.RES_SUCCESS ) {
			if( resultCode == InitializeActivity.RES_USER_CANCELLED ) {
				finish();
			} else
				Log.w(TAG, "Received intent from killed initialize task " + REQ_INITIALIZE_FROM_RESUME);
		}
				
		if (requestCode == REQ_LOGIN_PASSWORD) {
			// If user didn't type password correctly, finish
			if(resultCode != LockScreen.RES_SUCCESS) {
				GlobalState.AUTHENTICATING = false;
				finish();
			} else {
				// First migrated run: after the password is confirmed, the tutorial runs, and its
				// REQ_TUTORIAL result shows the migrated crouton.
				if( mFirstLockScreenAfterMigration ) {
					Intent tutorial = new Intent(this, OverlayTutorial.class);
					startActivityForResult(tutorial, REQ_TUTORIAL);
					
					mSettings.setFirstRun(false);
					mSettings.setEnable(false);
					mFirstLockScreenAfterMigration = false;
				}
			}
		}

		if (requestCode == REQ_DETAIL && resultCode == ProfileDetailActivity.RES_AUTHENTICATE_FAILURE) {
			finish();
		}
		
		/**
		 * The user has come back from the tutorial, if a password isn't present, then we'll have to request one
		 * from him..
		 */
		if (requestCode == REQ_TUTORIAL) {
			Log.v(TAG, "Coming back from tutorial");

			// Without a migration, a new pattern is requested. With one, a crouton offers to
			// recreate the password with the stored method.
			if (!mSettings.lockMethodMigrated()) {
				Log.v(TAG, "Create new pass");
				LockScreen.createNewLockPassword(this, REQ_FIRST_PASSWORD, LockScreen.LockMethod.PATTERN);
			} else {
				Log.v(TAG, "Migrate pass");

				if (mSettings.getLockMethod() == LockScreen.LockMethod.PASSWORD) {
					showMiratedCrouton(R.string.password_migrated);
				} else {
					showMiratedCrouton(R.string.pattern_migrated);
				}

				Log.i(TAG, "Lock method migrated!");
			}
		}

		if (requestCode == REQ_FIRST_PASSWORD) {
			Log.v(TAG, "Coming back from req first pass");

			// Success turns protection on, updates the service with this package name, then shows
			// either the no-emails crouton or the usual protection crouton.
			if (resultCode == LockScreen.RES_SUCCESS) {
				Log.v(TAG, "req first pass - success");
				mSettings.setEnable(true);
				mSettings.setFree(true);
				mSettings.setLastPkg(getPackageName());
				MProfileService.update(this, getPackageName());
				if( Util.getDeviceEmails(this).size() == 0 ) {
					showNoEmailsCrouton();
				} else {
					toggleProtectionCrouton();
				}
			} else {
				Log.v(TAG, "req first pass - fail");
				// A failed or cancelled first password turns protection back off.
				switchActiveState(false);
				toggleProtectionCrouton();
			}
		}
	}

	/**
	 * Info crouton; tapping it starts password creation with the stored lock method under
	 * REQ_FIRST_PASSWORD.
	 */
	private void showMiratedCrouton(int textId) {
		Crouton c = Crouton.makeText(this, textId, Style.INFO);
		c.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LockScreen.createNewLockPassword(ProfileListActivity.this, REQ_FIRST_PASSWORD,
						mSettings.getLockMethod());
			}
		});
		c.show();
	}

	@Override
	protected void onPause() {
		// Only the superclass behavior; state handling happens in onResume and onActivityResult.
		super.onPause();
	}
}
