/*
 * Lets a dialog fragment report a positive or negative button press and pass itself back; the
 * constants are tags for the profile dialogs.
 */
package com.jaldaro.appprotector;

import android.support.v4.app.DialogFragment;

public interface DialogResultListener {
	public static String TAG_NEW_PROFILE_DIALOG = "new_profile_dialog";
	public static String TAG_RENAME_DIALOG = "rename_dialog";
	public static String TAG_DELETE_DIALOG = "delete_dialog";
	
    public void onDialogPositiveClick(DialogFragment dialog);
    public void onDialogNegativeClick(DialogFragment dialog);
}
