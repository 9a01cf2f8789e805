/*
 * Declares the storage operations the profile screens use: counting, fetching by index, choosing
 * the active profile, and adding, updating and removing profiles.
 */
package com.jaldaro.appprotector;

public interface ProfileDB {
    public int getCount();


    Profile get(int i);

    void setActiveId(int mProfileId);
    void setActive(int position);

    void addProfile();

    void removeProfile(Profile profile);

    int size();

    void updateProfile(Profile mProfile);
}
