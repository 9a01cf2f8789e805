/*
 * Asks the user to confirm deleting a profile with OK and Cancel buttons and reports the choice to
 * a DialogResultListener. The host activity becomes that listener in onAttach when it implements
 * the interface; otherwise a default listener only logs. Both callbacks pass this fragment, so the
 * host can tell which dialog answered, for example by its tag.
 */
package com.jaldaro.appprotector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.bellebex.protectpronew.R;

/**
 * The prompt that appears on the interaction with the profile delete button
 */
public class ProfileDeleteDialogFragment extends DialogFragment {
    private static final String TAG = "ProfileDeleteDialogFragment";
    public static final String KEY_PROFILE_ID = "profile_name";

    private EditText mEditText;
    /**
     * Default used when the host activity does not implement DialogResultListener, so a button
     * click never reaches a null listener.
     */
    DialogResultListener mListener = new DialogResultListener() {
        @Override
        public void onDialogPositiveClick(DialogFragment dialog) {
            Log.w(TAG, "No one handles positive click");
        }

        @Override
        public void onDialogNegativeClick(DialogFragment dialog) {
            Log.w(TAG, "No one handles negative click");
        }
    };

    public static ProfileDeleteDialogFragment newInstance() {
        ProfileDeleteDialogFragment dialog = new ProfileDeleteDialogFragment();
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host of the wrong type keeps the logging default instead of crashing on attach.
        try {
            mListener = (DialogResultListener) activity;
        }
        catch(ClassCastException e) {
            Log.w(TAG, "Attached to activity that does not implement DialogResultListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Title and message come from string resources and show no profile data, so the host must
        // already know which profile is meant.
        builder.setMessage(R.string.dialog_delete_text)
                .setTitle(R.string.dialog_delete_title)

        // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onDialogPositiveClick(ProfileDeleteDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(ProfileDeleteDialogFragment.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
