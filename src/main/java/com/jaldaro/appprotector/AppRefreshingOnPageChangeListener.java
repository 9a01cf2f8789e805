package com.jaldaro.appprotector;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.bellebex.protectpronew.R;
import com.crashlytics.android.Crashlytics;

public class AppRefreshingOnPageChangeListener implements ViewPager.OnPageChangeListener {
	private final static String TAG = "AppRefreshingOnPageChangeListener";
	private ViewPager mPager;
	private TabController mTabController;
	

	public AppRefreshingOnPageChangeListener(ViewPager pager, TabController tabController) {
		mPager = pager;
		mTabController = tabController;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(final int position) {
		mTabController.setCurrentTab(position);
		
		// Runs on the UI thread, which alone may read the views and the adapter.
		mPager.post(new Runnable() {
			
			@Override
			public void run() {
				if(mPager == null)
					return;
				// The page view must be tagged with its position. findViewWithTag compares with
				// equals, so the tag has to be an Integer equal to the position.
				View view = mPager.findViewWithTag(position);
				if(view == null) {
					Crashlytics.log("AppRefreshingOnPageChangeListener view is null");
					return;
				}
				GridView grid = (GridView) view.findViewById(R.id.gridview);
				if(grid == null) {
					Crashlytics.log("AppRefreshingOnPageChangeListener Grid is null view is " + view);
					return;
				}
				// The cast requires the grid's adapter to be a BaseAdapter. Any other adapter type
				// throws ClassCastException.
				final BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
				if(adapter == null) {
					Crashlytics.log("AppRefreshingOnPageChangeListener Adapter is null");
					return;
				}
				// Refresh the grid on the UI thread
				grid.post(new Runnable() {				
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
				
			}
		});
	}

}
