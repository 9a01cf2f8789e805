/*
 * Selects a tab by index on whichever of a TabHost or an ActionBar it was built with; each
 * constructor sets only one of them.
 */
package com.jaldaro.appprotector;

import android.support.v7.app.ActionBar;
import android.widget.TabHost;

import com.crashlytics.android.Crashlytics;

public class TabController {
    private static final String TAG = "TabController";
    private TabHost mTabHost = null;
    private ActionBar mActionBar = null;

    public TabController(ActionBar aBar) {
        mActionBar = aBar;
    }
    public TabController( TabHost t) {
        mTabHost= t;
    }

    /**
     * A TabHost takes priority. If neither was given, for example when null was passed in, the
     * index is only logged to Crashlytics.
     */
    public void setCurrentTab(int i) {
        if (mTabHost != null) {
            mTabHost.setCurrentTab(i);
        } else if (mActionBar != null) {
            mActionBar.setSelectedNavigationItem(i);
        } else {
            Crashlytics.log("TabControllerBoth mTabHost and mActonBar are null in setCurrentTab " + i
            );
        }
    }


}
