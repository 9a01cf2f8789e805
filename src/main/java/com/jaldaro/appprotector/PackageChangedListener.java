/*
 * Mirrors app installs and uninstalls into the shared GlobalState store. Each package broadcast is
 * reduced to a bare package name, and the add or remove is forwarded to GlobalState unless it is
 * part of an update.
 */
package com.jaldaro.appprotector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 *  Keep the DB up to date with changes in the OS packages.
 */
public class PackageChangedListener extends BroadcastReceiver {
    private static final String TAG = "PackageChangedListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        GlobalState state = (GlobalState) context.getApplicationContext();
        // Until the database exists nothing is tracked, so broadcasts are dropped.
        if (!GlobalState.SETTINGS.getDBInitialized()) {
            return;
        }

        Log.v(TAG, "Data is " + intent.getData() + " " + intent.getData().getPath() + " " + intent.getAction());
        final String action = intent.getAction();
        // The data URI looks like package:com.example.app, and stripping the scheme leaves
        // com.example.app.
        String packageName = intent.getData().toString().replaceAll("package:","");
        Log.v(TAG, "Package is " + packageName);
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {

            // An app update sends a removal and then an add, both with EXTRA_REPLACING true.
            // Skipping both keeps the stored entry instead of deleting and re-adding it.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,false);
            if(!replacing) {
                state.updatePackage(packageName);
            }
        }
        else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if(!replacing) {
                state.deletePackageFromDB(packageName);
            }
        }
        else {
            Log.v(TAG, "Unhandled action " + intent.getAction());
        }
    }
}
