/*
 * Fills a list of apps for one profile, showing each app's icon, title and a lock marker. An icon
 * comes from a file, either the App's stored location or a path derived from its id. When that
 * file is missing, the system drawable is shown at once and also saved to the path, so later rows
 * can load it from storage. An existing file is decoded by ImageLoader off the main flow at a 72
 * dp target size. Row ids are the apps' DB ids.
 */
package com.jaldaro.appprotector;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.protectpronew.R;
import com.jaldaro.appprotector.imageloader.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private static final String TAG = "ImageAdapter";
    

    private Activity mActivity;
    private List<App> mApps;
    private ImageLoader mImageLoader;
    private int mSize;
    private Profile mProfile;
    
    private static final int APP_SIZE_DP = 72;

    
    public ImageAdapter(Activity activity, ArrayList<App> apps, Profile profile) {
        mActivity = activity;
        mApps = apps;
        mProfile = profile;
        mImageLoader = ImageLoader.get(activity);
        // Converts 72 dp to pixels, rounded; at density 2 this gives 144 px for the loader's
        // target size.
        mSize = LiveLockedView.toPx(APP_SIZE_DP,activity.getResources().getDisplayMetrics().density);
    }
    
    /**
     * Replaces the backing list and redraws; the list is kept, not copied.
     */
    public void setAppList( List<App> appsList ) {
    	mApps = appsList;
    	notifyDataSetChanged();
    }
    
    public int getCount() {
        return mApps.size();
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * Returns the App's DB id, so item-click callbacks receive the id that GlobalState.findApp
     * accepts.
     */
    public long getItemId(int position) {
        return mApps.get(position).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View view = convertView;
        ViewHolder holder;
        // A recycled row already carries its holder as a tag, set at the end of an earlier call,
        // so the view lookups run only once per row.
        if ( view == null ) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_app_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.app_icon);
            holder.title = (TextView) view.findViewById(R.id.app_title);
            holder.locker = (ImageView) view.findViewById(R.id.app_locker);
        } else {
        	holder = (ViewHolder) view.getTag();
        }
        
        App app = mApps.get(position);
        
        final String appPackage = app.getPackageName(); 
        holder.title.setText(app.getTitle());
        holder.appPackage = appPackage;
        holder.appId = app.getId();

        
        String location = app.getIconLocation();
        if ( location == null ) {
        	// With no stored location, the per-id path is tried; it becomes the save target below
        	// if that file is absent.
        	location = Util.getIconLocationForAppId(app.getId(),mActivity);
        }
        File iconFile = new File(location);
        if ( !iconFile.exists() )
        {
            Log.w(TAG,"Icon does not exist in storage, load from system");
            // Resets to the per-id path even when a stored location was tried first, so the icon
            // is always re-saved under the id-based name.
            location = Util.getIconLocationForAppId(app.getId(),mActivity);
            Drawable d = Util.getDrawableForPackage(mActivity, app.getPackageName());
            holder.icon.setImageDrawable(d);
            if ( !Util.saveInputStreamToFile(Util.getDrawableInputStreamForPackage(mActivity, app.getPackageName())
	                , location))
            {
                Log.w(TAG,"Save to file failed");
            } else {
	            // The App remembers the saved path only when writing succeeded; after a failure
	            // every later bind loads from the system again.
	            app.setIconLocation(location);
	        }
        } else {
	        String uriString = Uri.fromFile(iconFile).toString();
	        mImageLoader.displayImageFromUriLater(uriString, mActivity, holder.icon,mSize);
        }
        
        // INVISIBLE rather than GONE keeps the marker's space, so rows keep the same layout
        // whether locked or not.
        Boolean locked = mProfile.isLocked(app);
        if ( locked )
        	holder.locker.setVisibility(View.VISIBLE);
        else
        	holder.locker.setVisibility(View.INVISIBLE);

        view.setTag(holder);
        return view;
    }
    
    /**
     * Also holds the row's package and id, so code that reads the row's tag can tell which app the
     * row shows.
     */
    public class ViewHolder {
    	ImageView icon,locker;
    	TextView title;
    	int appId;
        String appPackage;
    }
    

}
