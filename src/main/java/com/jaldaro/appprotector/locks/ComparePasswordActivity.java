/*
 * Checks typed input against the password received in EXTRA_PASSWORD and finishes with RES_SUCCESS
 * on a match. The match is tried on every text change, so a correct entry succeeds without
 * pressing a key. It is tried again when command key 2 is pressed, which also counts wrong
 * attempts of at least MIN_LENGTH characters. When the inherited hasLetters check is true, the
 * inherited hideNumpad is called and the soft keyboard is forced open.
 */
package com.jaldaro.appprotector.locks;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bellebex.protectpronew.R;

/**
 * Checks the entered password against the one passed in {@link #EXTRA_PASSWORD}.
 */
public class ComparePasswordActivity extends PinActivityWithLettersAndRecovery {
	private String mCurrentPassword;
	private String mPassword;
	private String mTextEnterPassword;
	private String mTextWrongPassword;
	/**
	 * Counts confirmed wrong entries; it is reset only in onCreate.
	 */
	private int mRetries;
	public static final int RES_SUCCESS=42;
	private final static int RES_WRONG_PASSWORD=2;
	private static final int MAX_RETRIES=3;

	public static final String EXTRA_PASSWORD = "password";
    private static final String TAG = "ChoosePasswordActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPassword=getIntent().getStringExtra(EXTRA_PASSWORD);
		if(super.hasLetters(mPassword)){
			super.hideNumpad();
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		}
		Resources r=getResources();
		mTextEnterPassword=r.getString(R.string.password_enter_password);
		mTextWrongPassword=r.getString(R.string.password_wrong_password);
		title.setText(mTextEnterPassword);
		mRetries=0;
	}
	
	@Override
	void afterDisplayTextChanged(Editable s) {
		mCurrentPassword=display.getText().toString();
		// Checked on each change, so a correct password unlocks as soon as its last character is
		// typed.
		if(mCurrentPassword.equals(mPassword)){
			setResult(RES_SUCCESS);
	        finish();
		}
	    super.afterDisplayTextChanged(s);
	}

	@Override
	void onCommand1Click(View clickedView) {
		super.onCommand1Click(clickedView);
	}

	@Override
	void onCommand2Click(View clickedView) {
	    if(validInput(display.getText().toString())){
    		mCurrentPassword=display.getText().toString();
    		if(mCurrentPassword.equals(mPassword)){
    			setResult(RES_SUCCESS);
    	        finish();
    		}else{
    			// Example with MAX_RETRIES 3: the first two wrong entries show the wrong-password
    			// title and clear the field, and the third finishes with RES_WRONG_PASSWORD.
    			// Entries shorter than MIN_LENGTH are not counted.
    			mRetries++;
    			title.setText(mTextWrongPassword);
    			if(mRetries>=MAX_RETRIES){
    				setResult(RES_WRONG_PASSWORD);
    				finish();
    			}else{
    				onCommand1Click(clickedView);
    			}
    		}
	    }
	}

	private boolean validInput(String text){
	    return text.length()>=ChoosePasswordActivity.MIN_LENGTH;
	}
	

    /*
     * (non-Javadoc) 
     * @see
     * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
     * )
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
