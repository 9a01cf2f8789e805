/*
 * Collects a new password in two rounds. The first press of command key 2 stores the display text
 * and asks for confirmation, and the second press compares the new text against it. A match
 * returns RES_SUCCESS with the password in EXTRA_PASSWORD and finishes; a mismatch clears the
 * field and starts over. Text shorter than MIN_LENGTH is ignored.
 */
package com.jaldaro.appprotector.locks;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;

import com.bellebex.protectpronew.R;

/**
 * Lets the user enter a new password twice and returns it on success.
 */
public class ChoosePasswordActivity extends PinActivityWithLetters {
	/**
	 * False while waiting for the first entry, true while waiting for the confirmation.
	 */
	private boolean mToConfirm;
	private String mPassword;
	private String mCurrentPassword;
	private String mTextEnterPassword;
	private String mTextConfirmPassword;
	public static final int RES_SUCCESS=42;
    public static final String EXTRA_PASSWORD = "password";
    public static final int MIN_LENGTH = 4;
    private static final String TAG = "ChoosePasswordActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources r=getResources();
		mTextEnterPassword=r.getString(R.string.password_new_password);
		mTextConfirmPassword=r.getString(R.string.password_confirm_password);
		// Runs after the base onCreate, so it replaces any title taken from EXTRA_TITLE.
		title.setText(mTextEnterPassword);
	}


	
	@Override
	void afterDisplayTextChanged(Editable s) {
	    Log.v(TAG, "afterDisplayTextChanged");
	}


	@Override
	void onCommand1Click(View clickedView) {
	    // Command key 1 works as clear, and onCommand2Click also calls it to empty the field
	    // between rounds.
	    display.setText("");
	}

	@Override
	void onCommand2Click(View clickedView) {
	    Log.v(TAG, "onCommand2Click");
	    // Example: "123" is under MIN_LENGTH 4 and does nothing; "1234" then "1234" returns the
	    // password, while "1234" then "1235" goes back to the first prompt.
	    if(validInput(display.getText().toString())){
    	    if(!mToConfirm){
    	        mToConfirm=true;
    	        mPassword=display.getText().toString();
    	        title.setText(mTextConfirmPassword);
    	        onCommand1Click(clickedView);
    	    }else{
    	        mCurrentPassword=display.getText().toString();
    	        if(mCurrentPassword.equals(mPassword)){
    	            Intent ret = new Intent();
    	            ret.putExtra(EXTRA_PASSWORD,mPassword);
    	            setResult(RES_SUCCESS,ret);
    	            finish();
    	        }else{
    	            onCommand1Click(clickedView);
    	            mToConfirm=false;
    	            title.setText(mTextEnterPassword);
    	        }
    	    }
	    }
	}
	private boolean validInput(String text){
	    return text.length()>=MIN_LENGTH;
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
