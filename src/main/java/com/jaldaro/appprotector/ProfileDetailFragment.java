package com.jaldaro.appprotector;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the apps of a single profile, either its locked apps or
 * all installed apps.
 */
public class ProfileDetailFragment extends Fragment {

	private static final String TAG = "ProfileDetailFragment";

	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	public static final String ARG_FRAGMENT_TYPE = "fragment_type";
	public static final String ARG_PROFILE_ID = "profile_id";
	/**
	 * The indexes line up with the type constants, so TITLE[FRAGMENT_LOCKED] is "Locked" and
	 * TITLE[FRAGMENT_ALL] is "Installed".
	 */
	public static final CharSequence[] TITLE = {"Locked", "Installed"};
	public static final int FRAGMENT_LOCKED = 0;
	public static final int FRAGMENT_ALL = 1;
	
	private Profile profile;


	private onProfileDataChangedListener mCallback;
	
	private int fragmentIndex;
	private int profileId;
	
	private ImageAdapter mAdapter;
	private Setting mSettings;
	private GlobalState mGlobalState;
	private View mSpinner;
	private GridView mGrid;
	// The system "short" animation time duration, in milliseconds. This
	// duration is ideal for subtle animations or animations that occur
	// very frequently.
	private long mShortAnimationDuration;
	
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ProfileDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShortAnimationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		// Both arguments are read with Bundle.getInt, so a missing key yields 0, which means
		// FRAGMENT_LOCKED and profile id 0.
		fragmentIndex = getArguments().getInt(ARG_FRAGMENT_TYPE);
		profileId = getArguments().getInt(ARG_PROFILE_ID);
		mGlobalState = ((GlobalState) getActivity().getApplication());
		mSettings = new Setting(mGlobalState);
		
		// tell android we have stuff to add to the menu
        setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		// The service is updated only when the setting is enabled, and this happens before the
		// superclass pause.
		if (mSettings.isEnable()) {
			MProfileService.update(getActivity(), getActivity().getPackageName());
		}
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    		case R.id.action_rename:
    			mCallback.onProfileRenameAction(profile);
    			break;
    		case R.id.action_delete:
    			mCallback.onProfileDeleteAction(profile);
    			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.profile_detail_menu, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the cast fails, mCallback stays null and only a log line is written, which is why
            // the click handlers check it for null.
            mCallback = (onProfileDataChangedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log it
        	Crashlytics.log(activity.toString() + " does not implement OnDataChangedListener");
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout resource that'll be returned
		View rootView = inflater.inflate(R.layout.fragment_apps_slide_page,
				container, false);
		
		// The profile is loaded here, not in onCreate, and the adapter, the menu actions and the
		// background task all read this field.
		profile = mGlobalState.getProfileDB().get(profileId);
		
		mGrid = (GridView) rootView.findViewById(R.id.gridview);
		mSpinner = rootView.findViewById(R.id.loading_spinner);
		mAdapter = new ImageAdapter(getActivity(),
				new ArrayList<App>(), profile);
		mGrid.setAdapter(mAdapter);
		// Hide the grid view while async task is populating the data.
		mGrid.setVisibility(View.GONE);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ImageAdapter.ViewHolder holder = (ImageAdapter.ViewHolder) v.getTag();
				// On the installed tab a tap toggles the lock at once and flips only the tapped cell's
				// lock icon. On the locked tab it goes through a confirmation dialog instead.
				if (fragmentIndex == FRAGMENT_ALL) {
					profile.toggleAppState(holder.appId);
					if (holder.locker.getVisibility() == View.VISIBLE) {
						holder.locker.setVisibility(View.GONE);
					} else {
						holder.locker.setVisibility(View.VISIBLE);
					}
				} else {
					// Locked apps list: ask before unlocking the app
					showUnlockConfirmDialog(holder.appId, holder.title.getText().toString());
				}
				// On the locked tab the dialog's OK tells the listeners instead.
				if (mCallback != null && fragmentIndex == FRAGMENT_ALL) {
					mCallback.onProfileDataChanged();
				}
			}
			
		});
		// The root view is tagged with its tab index (FRAGMENT_LOCKED or FRAGMENT_ALL).
		rootView.setTag(fragmentIndex);
		(new PopulateWithAllApps()).execute();

		return rootView;
	}

	
	protected void showUnlockConfirmDialog(final int appId, final String title) {
		// Create the dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Concatenate the dialog message and app title
		String msg = this.getResources().getString(R.string.confirm_unlock_message);
		
		builder.setTitle(R.string.confirm_unlock)
				.setMessage(msg + " " + title + "?")
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The whole grid is refreshed here, unlike the installed tab, which
						// updates a single cell's holder.
						profile.toggleAppState(appId);
						mAdapter.notifyDataSetChanged();
						if (mCallback != null) {
							mCallback.onProfileDataChanged();
						}
					}
				});

		builder.create().show();
	}

	/**
	 * Loads the apps for this tab and populates the grid view with them.
	 */
	private class PopulateWithAllApps extends AsyncTask<Void, Void, Void> {
		List<App> appsList;

		@Override
		protected Void doInBackground(Void... params) {
			// The fragment may be detached by now (rotation, Back), so the Application is taken
			// from the field set in onCreate, not from getActivity().
			GlobalState global = mGlobalState;
			// The default branch keeps an empty list, so an unknown fragment type shows an empty
			// grid.
			appsList = new ArrayList<App>();
			// Locked apps come from the profile, while the installed list comes from the
			// application-wide state.
			switch (fragmentIndex) {
			case FRAGMENT_LOCKED:
				appsList = profile.getLockedApps();
				break;
			case FRAGMENT_ALL:
				appsList = global.getInstalledApps();
				break;
			default:
				appsList = new ArrayList<App>();
			}
			return null;
		}

		
		
		/**
		 * NewApi is suppressed because the alpha and animate calls below run only when the SDK
		 * version check passes.
		 */
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			// Show the grid view
			mGrid.setVisibility(View.VISIBLE);
			// set the list to adapeter and notify the gridview to refresh;
			mAdapter.setAppList(appsList);
			// If Android 3.1+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				// Animate the transition between the grid view and the loading
				// spinner.
				// First, set the grid view's alpha at 0 (transparent)
				mGrid.setAlpha(0f);

				// Animate the opacity to 1 (opaque).
				mGrid.animate().alpha(1f)
						.setDuration(mShortAnimationDuration)
						.setListener(null);

				// Animate the opacity to 0 (transparent).
				mSpinner.animate().alpha(0f)
						.setDuration(mShortAnimationDuration)
						.setListener(new AnimatorListenerAdapter() {
							// The grid is already visible, so the grid and spinner cross-fade, and
							// the spinner is removed only once its fade ends.
							@Override
							public void onAnimationEnd(Animator animation) {
								// Hide the loading spinner at the end of the
								// animation
								mSpinner.setVisibility(View.GONE);
							}
						});
			} else {
				mSpinner.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * @return The grid adapter, used for update.
	 */
	public ImageAdapter getAdapter() {
		return mAdapter;
	}

	interface onProfileDataChangedListener {
		public void onProfileDataChanged();
	    public void onProfileRenameAction(Profile mProfile);
	    public void onProfileDeleteAction(Profile mProfile);
	}
	
}
