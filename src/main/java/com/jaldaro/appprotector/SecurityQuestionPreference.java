/*
 * Lets the user edit a security question and its answer in a two-field dialog. The question is
 * persisted under this preference's own key and shown as its summary, while the answer is written
 * separately through Setting. Both are cached in mQuestionText and mAnswerText: onSetInitialValue
 * fills them before the dialog is bound, and onDialogClosed updates them on OK. When the
 * preference is not persistent, the typed text survives recreation through SavedState.
 */
package com.jaldaro.appprotector;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;

public class SecurityQuestionPreference extends DialogPreference {
	
	private static final String TAG = "SecurityQuestionPreference";
	private EditText mQuestion;
	private EditText mAnswer;
	/**
	 * Cached question and answer text, used to prefill the dialog fields each time it opens.
	 */
	private String mQuestionText;
	private String mAnswerText;
	private Setting mSettings;
	
	/**
	 * Constructor of Preference.
	 * @param context The context of view where the preference is just created.
	 * @param attrs An AttributeSet from xml attributes.
	 */
	public SecurityQuestionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setDialogLayoutResource(R.layout.dialog_set_security_question);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
		// The answer is stored through Setting, not in this preference's persisted value.
		mSettings = new Setting(this.getContext());
	}
	
	@Override
	protected void onBindDialogView(View view) {
		mQuestion = (EditText)view.findViewById(R.id.set_security_question);
		mAnswer = (EditText)view.findViewById(R.id.set_security_answer);
		mQuestion.setText(mQuestionText);
		mAnswer.setText(mAnswerText);
		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel leaves the stored values and the cached text untouched.
		if(positiveResult) {
			mQuestionText = mQuestion.getText().toString();
			mAnswerText = mAnswer.getText().toString();
			persistString(mQuestionText);
			mSettings.setSecurityAnswer(mAnswerText);
			setSummary(mQuestionText);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Without a restored value, the question and the answer are both reset to empty strings,
		// in storage as well as in the cache.
		if(restoreValue) {
			mQuestionText = getPersistedString("");
			mAnswerText = mSettings.getSecurityAnswer();
		} else {
			persistString("");
			mQuestionText = "";
			mAnswerText = "";
			mSettings.setSecurityAnswer("");
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.qAndA[0] = mQuestion.getText().toString();
        myState.qAndA[1] = mAnswer.getText().toString();
        return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only exact SavedState instances are unpacked; any other state, including null, goes
		// straight to the superclass.
		if(state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState myState = (SavedState)state;
		super.onRestoreInstanceState(myState.getSuperState());
		mQuestion.setText(myState.qAndA[0]);
		mAnswer.setText(myState.qAndA[1]);
	}
	
	private static class SavedState extends BaseSavedState {
		/**
		 * Index 0 holds the question text and index 1 the answer.
		 */
		public String[] qAndA;

		public SavedState(Parcelable superState) {
			super(superState);
			qAndA = new String[2];
		}

		public SavedState(final Parcel source) {
			super(source);
			qAndA = new String[2];
			// Parcel fills the given array in place, so its length of 2 has to match the array
			// written by writeToParcel.
			source.readStringArray(qAndA);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeStringArray(qAndA);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = 
				new Parcelable.Creator<SecurityQuestionPreference.SavedState>() {

					@Override
					public SavedState createFromParcel(Parcel source) {
						return new SavedState(source);
					}

					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
			
				};
	}
	
}
