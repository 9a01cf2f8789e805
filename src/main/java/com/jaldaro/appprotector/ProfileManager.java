/*
 * Keeps an in-memory list of the profiles loaded from DBHelper and writes changes through to
 * DBHelper. The active profile is stored only in Setting, as a profile id, while positions index
 * the list. The manager registers as change observer on each loaded and each added profile, so
 * Profile edits reach onProfileChanged and are saved by a background UpdateProfileTask.
 */
package com.jaldaro.appprotector;

import android.os.AsyncTask;

import com.bellebex.protectpronew.Setting;

import java.util.ArrayList;

public class ProfileManager implements ProfileDB, Profile.OnProfileChangedListener {
	private static final String TAG = "ProfileManager";

	private ArrayList<Profile> mProfiles;

	private GlobalState mState;
	private DBHelper mDbHelper;
	private Setting mSettings;
	private AsyncTask<Profile, Void, Void> mUpdateProfileTask;



	public ProfileManager(GlobalState state, DBHelper dbHelper) {
		mProfiles = dbHelper.getProfiles(state);
		mState = state;
		mDbHelper = dbHelper;
		mSettings = new Setting(state);
		for (Profile profile : mProfiles) {
			// Without an observer, edits to a loaded profile would never be written back.
			profile.setChangeObserver(this);
		}
	}

	@Override
	public Profile get(int i) {
		return mProfiles.get(i);
	}


	@Override
	public void addProfile() {
		// The new profile is stored through DBHelper and then appended, so it always ends up at
		// the last position.
		Profile profile = new Profile("New Profile", 0);
		mDbHelper.addProfile(profile);
		profile.setChangeObserver(this);
		mProfiles.add(profile);
	}

	@Override
	public void removeProfile(Profile profile) {
		mProfiles.remove(profile);
		mDbHelper.removeProfile(profile);
		// If we're removing the currently active profile, then set the active
		// profile to no active profile
		if (mSettings.getActiveProfile() == profile.getId()) {
			mSettings.setActiveProfile(-1);
			mSettings.setEnable(false);
		}
	}

	@Override
	public int getCount() {
		return mProfiles.size();
	}

	@Override
	public void setActive(int position) {
		mSettings.setActiveProfile(mProfiles.get(position).getId());
	}

	@Override
	public void updateProfile(Profile profile) {
		// Each call starts a new task, so the DBHelper write runs off the main thread.
		new UpdateProfileTask().execute(profile);
    }

	class UpdateProfileTask extends AsyncTask<Profile, Void, Void> {

		@Override
		protected Void doInBackground(Profile... params) {
			for (Profile p: params) {
				mDbHelper.updateProfile(p);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			super.onPostExecute(nothing);
		}

	}


	@Override
	public void setActiveId(int activeProfileId) {
		mSettings.setActiveProfile(activeProfileId);
	}

	@Override
	public void onProfileChanged(Profile profile) {
		updateProfile(profile);
	}

	@Override
	public int size() {
		return mProfiles.size();
	}

}
