package com.jaldaro.appprotector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.protectpronew.R;
import com.crashlytics.android.Crashlytics;

public class ProfileRenameDialogFragment extends DialogFragment {
	private static final String NEW_PROFILE = "new_profile";
	private static final String TAG = "ProfileRenameDialogFragment";
	private static boolean mShowError = false;
	public static final String KEY_PROFILE_NAME = "profile_name";
	private EditText mEditText;
	private TextView mWarning;

	public static ProfileRenameDialogFragment newInstance(String name, boolean newProfile) {
		// This reuses the single-argument factory so that both flags share one arguments Bundle.
		ProfileRenameDialogFragment fragment = newInstance(name);
		fragment.getArguments().putBoolean(NEW_PROFILE, newProfile);
		return fragment;
	}
	
	public static ProfileRenameDialogFragment newInstance(String name) {
		ProfileRenameDialogFragment fragment = new ProfileRenameDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY_PROFILE_NAME, name);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity is not a DialogResultListener, the default listener below stays in place
		// and only logs clicks.
		try {
			// Use the host activity as the DialogResultListener so we can send events to it
			mListener = (DialogResultListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, log it
			Crashlytics.log("ProfileRenameDialogFragment"
					+ "Attached to activity that does not implement DialogResultListener");
		}
	}
	// Use this instance of the interface to deliver action events
	DialogResultListener mListener = new DialogResultListener() {
		
		// This default listener only logs, so clicks are never lost to a null listener.
		@Override
		public void onDialogPositiveClick(DialogFragment dialog) {
			Crashlytics.log("ProfileRenameDialogFragment no one handles positive click " + dialog);
		}
		
		@Override
		public void onDialogNegativeClick(DialogFragment dialog) {
			Crashlytics.log("ProfileRenameDialogFragment no one handles negative click " + dialog);
		}
	};
	private String profileName;
	private boolean newProfile;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		profileName = args.getString(KEY_PROFILE_NAME);
		newProfile = args.getBoolean(NEW_PROFILE);
		
		int title;
		if (newProfile) {
			title = R.string.dialog_new_profile_title;
		} else {
			title = R.string.dialog_rename_title;			
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View view = inflater.inflate(R.layout.dialog_rename, null);
		mEditText = (EditText) view.findViewById(R.id.rename_profile_to);
		mWarning = (TextView) view.findViewById(R.id.rename_profile_empty_warning);
		mWarning.setVisibility(View.GONE);

		// Prefill the EditText Widget with the profile name
		if (newProfile) {
			// A new profile starts empty, so OK shows the warning until a name is typed.
			mEditText.setText("");
		} else {
			// An existing name is preselected so typing replaces it.
			mEditText.setText(profileName);		
			mEditText.selectAll();
			mEditText.requestFocus();
		}

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(view)
				// Add action buttons
				.setTitle(title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// Setting a listener here makes AlertDialog create the positive button that
					// onResume fetches and rewires.
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The real handler is set in onResume
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogNegativeClick(ProfileRenameDialogFragment.this);
					}
				});
		return builder.create();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Replace the positive button handler so the dialog stays open on empty input
		AlertDialog dialog = ((AlertDialog) getDialog());
		Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
		// DialogFragment shows its dialog in onStart, so the button exists by onResume. The new
		// listener does not dismiss by itself, which lets the dialog stay open.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Only zero length is rejected; whitespace-only names pass.
				if (mEditText.getText().length() == 0) {
					mWarning.setVisibility(View.VISIBLE);
					mWarning.setText(R.string.profile_name_cannot_be_empty);
				} else {
					// Send the positive button event back to the host activity
					mListener.onDialogPositiveClick(ProfileRenameDialogFragment.this);
					dismiss();
				}
			}
		});
	}


	/**
	 * This returns the current text of the edit field and is valid only while the dialog view
	 * exists.
	 */
	public String getRenameTo() {
		return mEditText.getText().toString();
	}
}
