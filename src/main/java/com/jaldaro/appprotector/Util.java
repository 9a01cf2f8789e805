/*
 * Static helpers for other installed packages and local files. They load an app's icon as a
 * Drawable or a raw stream, falling back to this app's launcher icon, and list a package's
 * activity class names. They also return the wallpaper only when it is not far larger than a
 * target size, and collect account names. Finally, they build a file path from an integer id and
 * copy a stream into a file.
 */
package com.jaldaro.appprotector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.bellebex.protectpronew.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Util {
    private static final String TAG = "Util";

    @SuppressLint("NewApi")
    public static Drawable getDrawableForPackage(Context context, String packageName) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        int iconDpi;
        Drawable d = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);


            // An icon id of 0 means the application declares no icon, so this app's own launcher
            // icon is used instead.
            if(ai.icon == 0) {
                Log.w(TAG, "Icon for " + packageName + " + not set");
                d = context.getResources().getDrawable(R.drawable.ic_launcher);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // getDrawableForDensity came in API 15
                System.out.println("Over 10");
                // Loads the icon at the launcher's large icon density rather than the device's
                // default density.
                iconDpi = am.getLauncherLargeIconDensity();
                d = res.getDrawableForDensity(ai.icon,iconDpi);
            } else {
                System.out.println("Under 10");
                d = res.getDrawable(ai.icon);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Crashlytics.log("Icon for " + packageName + " not found");
            d = context.getResources().getDrawable(R.drawable.ic_launcher);
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
            Crashlytics.log("Icon for " + packageName + " not found");
            d = context.getResources().getDrawable(R.drawable.ic_launcher);
        }
        return d;
    }

    public static ArrayList<String> loadActivitiesForPackage(String appPackage, PackageManager pManager) {
        PackageInfo packageInfo;
        try {
            packageInfo = pManager.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "loadActivitiesForPackage " + appPackage + " not found");
            e.printStackTrace();
            // Callers get null for an unknown package, but an empty list for a package with no
            // activities.
            return null;
        }
        final ArrayList<String> activitiesNames = new ArrayList<String>();
        // Packages without activities report null here
        if (packageInfo.activities != null) {
            for( ActivityInfo activity : packageInfo.activities) {
                // ActivityInfo.name is the fully qualified class name of each activity.
                activitiesNames.add(activity.name);
            }
        }
        return activitiesNames;
    }

    //Returns the current wallpaper Drawable, or null when it is much larger than the desired dimensions
    public static Drawable getCurrentWallpaperCropped (Context context, int desiredWidth, int desiredHeight) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        Drawable currentWall = manager.getFastDrawable();
        int instrinsicWidth = currentWall.getIntrinsicWidth();
        int instrinsicHeight = currentWall.getIntrinsicHeight();
        int targetWidth = desiredWidth;
        int targetHeight = desiredHeight;

        Log.w("carrot","wallpaper drawable instrict size is " + currentWall.getIntrinsicWidth() + "x" + currentWall.getIntrinsicHeight());
        Log.w("carrot","wallpaper target size is " + desiredWidth + "x" + desiredHeight);

        // Compares pixel areas. A 1440x2560 wallpaper against a 720x1280 target gives 3686400 /
        // 921600 = 4.0, which is above 2.5, so null is returned. A 1080x1920 wallpaper gives 2.25
        // and is kept.
        if ((double) (instrinsicWidth * instrinsicHeight) / (targetWidth * targetHeight) > 2.5) {
            //Back off on the cropping. Don't want to crop off too much.
            currentWall = null;
        }
        return currentWall;
    }

    public static ArrayList<String> getDeviceEmails(Context context) {
        // Each account of this type adds its name to the list; no matching accounts give an empty
        // list.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        ArrayList<String> emails = new ArrayList<String>();
        for (Account acc: accounts) {
            emails.add(acc.name);
        }
        return emails;
    }

    public static String getIconLocationForAppId(int id,  Context context) {
        // The file is named by the decimal id inside the app's external files directory, so id 42
        // maps to a file named 42 there.
        File pFile = new File(context.getExternalFilesDir(null), "" + id);
        return pFile.getAbsolutePath();
    }

    public static boolean saveInputStreamToFile(InputStream in, String iconLocation) {
        File pFile = new File(iconLocation);
        // Both the given stream and the output file are closed when the block ends, whether it
        // returns or throws.
        try (in; OutputStream out = new FileOutputStream(pFile)) {
            byte[] buf = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream, writing
            // only the bytes actually read.
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            return true;
        } catch (IOException e) {
            // Any IO error is logged, and the method then reports false.
            Log.w("ExternalStorage", "Error writing " + pFile, e);
        }
        return false;
    }

    public static InputStream getDrawableInputStreamForPackage(Context context, String packageName) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);

            if(ai.icon == 0) {
                Log.w(TAG, "Icon for " + packageName + " + not set");
                // Opens the raw bytes of this app's launcher icon resource rather than a decoded
                // Drawable.
                return context.getResources().openRawResource(R.drawable.ic_launcher);
            }
            return res.openRawResource(ai.icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Crashlytics.log("Icon for " + packageName + " not found");
        } catch (Resources.NotFoundException re) {
            re.printStackTrace();
            Crashlytics.log("Icon for " + packageName + " not found");
        }
        // Reached only after one of the caught exceptions, giving the same fallback icon stream.
        return context.getResources().openRawResource(R.drawable.ic_launcher);
    }
}
