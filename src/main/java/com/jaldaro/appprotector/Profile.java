/*
 * Holds one named, numbered set of locked apps and keeps three collections in step: the App list
 * for display, a set of app ids for fast isLocked checks, and a set of locked package names.
 * Locking and unlocking work per package, so toggling one app affects every installed app with the
 * same package name. Each change that marks the profile dirty is first reported to the change
 * observer, which by default only logs a warning.
 */
package com.jaldaro.appprotector;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class Profile {
    private static final String TAG = "Profile";
    /**
     * Synchronized on itself while it is modified; mLockedAppsSet must hold the id of each entry
     * here.
     */
    ArrayList<App> mLockedApps = new ArrayList<>();
    HashSet<String> mLockedPackages = new HashSet<>();
    HashSet<Integer> mLockedAppsSet = new HashSet<>();
    private boolean mDirty;
    private String mName;
    private int mId;
    private GlobalState mState;

    public Profile(String name, int id) {
        mName = name;
        // New profiles start dirty, but the field is written directly here, so no observer is
        // notified.
        mDirty = true;
        mState = GlobalState.STATE;
        mId = id;
    }

    /**
     * Only true notifies the observer, and it does so before the flag is stored; false just clears
     * the flag.
     */
    public void setDirty(boolean dirty) {
        if(dirty) {
            Log.v(TAG, "Notifying listener of profile change");
            mChangeListener.onProfileChanged(this);
        }
        mDirty = dirty;
    }


    public String getName() {
        return mName;
    }

    public ArrayList<App> getLockedApps() {
        return mLockedApps;
    }

    public void addApp(App app) {
        synchronized (mLockedApps) {
            mLockedApps.add(app);
        }
        mLockedAppsSet.add(app.getId());
        setDirty(true);
    }

    /**
     * Takes a list position, not an app id; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public App getAppById(int position) {
        return mLockedApps.get(position);
    }

    /**
     * Example: apps 5 and 6 share one package. Toggling 5 while it is unlocked locks both, and
     * toggling 6 afterwards unlocks both, because matching is by package.
     */
    public void toggleAppState(int appId) {
        Log.v(TAG, "toggleAppsState " + appId);

        // Existing app - remove it
        synchronized (mLockedApps) {
            for (App locked : mLockedApps) {
                if (locked.getId() == appId) {
                    Log.v(TAG, "found id! " + locked.getTitle());
                    unlockPackage(locked.getPackageName());
                    return;
                }
            }
        }

        // if here then app isn't there - add it
        App app = mState.findApp(appId);
        if(app == null) {
            Log.w(TAG, "toggleAppState "+ appId + ": No such app id found in state. Can't add - ignoring");
        }
        else {
            Log.v(TAG, "Locking app " + app.getId() + app.getTitle());
            lockPackage(app.getPackageName());
        }

    }

    @SuppressWarnings("ConstantConditions")
    public void lockPackage(String packageName) {
        mLockedPackages.add(packageName);
        // Adds every installed app with this package name, and each add notifies the observer
        // once; a name with no installed app only records the package.
        for(App app : mState.getInstalledApps()) {
            if(app.getPackageName().equals(packageName)) {
                addApp(app);
            }
        }
    }

    public void unlockPackage(String packageName) {
        Iterator<App> iter = mLockedApps.iterator();
        Log.v(TAG, "Unlocking package " + packageName);
        synchronized (mLockedApps) {
            // Removing through the iterator avoids ConcurrentModificationException during the
            // scan; the observer is notified once for each removed app.
            while (iter.hasNext()) {
                App locked = iter.next();
                if (locked.getPackageName().equals(packageName)) {
                    mLockedAppsSet.remove(locked.getId());
                    Log.v(TAG, "unlocking app " + locked.getTitle());
                    iter.remove();
                    setDirty(true);
                }
            }
        }
        mLockedPackages.remove(packageName);
    }

    /**
     * Checks the id set instead of scanning the list.
     */
    public Boolean isLocked(App app) {
        return mLockedAppsSet.contains(app.getId());
    }

    public boolean isDirty() {
        return mDirty;
    }

    public void setName(String text) {
        mName = text;
        setDirty(true);
    }


    /**
     * Returns false with no change when GlobalState has no app with this id. Unlike
     * toggleAppState, it adds only this app and not its whole package.
     */
    public boolean addAppById(int id) {
        synchronized (mLockedApps) {
            App app = mState.findApp(id);
            if(app == null) {
                return false;
            }
            mLockedApps.add(app);
        }
        mLockedAppsSet.add(id);
        setDirty(true);
        return true;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    /**
     * Placeholder observer, so setDirty needs no null check before setChangeObserver replaces it.
     */
    private OnProfileChangedListener mChangeListener = new OnProfileChangedListener() {
        @Override
        public void onProfileChanged(Profile profile) {
            Log.w(TAG,"No onProfileChangedListener defined for " + profile.getName());
        }
    };

    public void setChangeObserver(OnProfileChangedListener changeListener) {
        mChangeListener = changeListener;
    }

    public interface OnProfileChangedListener {
        void onProfileChanged(Profile profile);
    }
}
