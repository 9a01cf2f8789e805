package com.bellebex.protectpronew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.jaldaro.appprotector.GlobalState;
import com.jaldaro.appprotector.ProfileDB;
import com.twofortyfouram.locale.BreadCrumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the "edit" activity for a Locale Plug-in.
 * <p>
 * This Activity can be started in one of two states:
 * <ul>
 * <li>New plug-in instance: The Activity's Intent will not contain
 * the Locale extra bundle.</li>
 * <li>Old plug-in instance: The Activity's Intent will contain
 * the Locale extra bundle from a previously
 * saved plug-in instance that the user is editing.</li>
 * </ul>
 *
 */
public class LocaleEditActivity extends Activity
{
    /*
     * Dialog IDs: wrong password, help, and no profile selected.
     */
    private static final int DIALOG_ID_PW_WRONG = 0;
    private static final int DIALOG_ID_HELP = 1;
    private static final int DIALOG_ID_PROFILE_NOTSELECTED = 2;
    

    /**
     * Flag boolean which, when true, indicates that this Activity has called
     * {@link #setResult(int, android.content.Intent)} and finished itself.
     * <p>
     * The {@link #finish()} method is overridden to use this flag as part of a
     * heuristic in detecting if the Activity has been cancelled. Namely, if
     * {@link #finish()} is called and this flag is false, Locale must've
     * cancelled this Activity and the plug-in host should be notified of
     * cancellation.
     */
    private boolean mIsHandled = false;
    
    private HashMap<String, Integer> profileDBMap=new HashMap<String, Integer>();
    private ArrayList<String> profileNameArray=new ArrayList<String>();
	private EditText editpassword;
	private Button helpButton;
	private Button saveButton;
	private Button cancelButton;
	private Spinner profileSpinner;
	private RadioGroup radiobutton;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        try
        {            
            /*
             * Validate that the Intent extras don't carry custom Serializable
             * subclasses.
             */

            final Bundle localeBundle = getIntent().getExtras();
            if (null != localeBundle)
                localeBundle.containsKey(null);
        }
        catch (final Exception e)
        {
            Log.e("carrot","Custom serializable attack detected; do not send custom Serializable subclasses to this Activity",e);

            getIntent().replaceExtras((Bundle) null);
        }

        try
        {
            final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (null != forwardedBundle)
                forwardedBundle.containsKey(null);
        }
        catch (final Exception e)
        {
            Log.e("carrot","Custom serializable attack detected; do not send custom Serializable subclasses to this Activity",e);

            getIntent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",(Bundle) null);
        }
        
        this.setContentView(R.layout.locale_edit);
        this.setTitle(BreadCrumber.generateBreadcrumb(getApplicationContext(),getIntent(), this.getString(R.string.plugin_name)));        
	    this.profileSpinner = (Spinner) findViewById(R.id.localeedit_profile_spinner);
	    this.radiobutton = (RadioGroup) findViewById(R.id.localeedit_group);

        this.editpassword = (EditText) findViewById(R.id.localeedit_password);
        editpassword.setText("");
        

        this.helpButton = (Button) findViewById(R.id.localeedit_button_help);
        this.helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                showDialog(DIALOG_ID_HELP);
            }
        });
        
        this.saveButton = (Button) findViewById(R.id.localeedit_button_save);
        this.saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
            	msave();
            }
        });
        

        this.cancelButton = (Button) findViewById(R.id.localeedit_button_cancel);
        this.cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
            	mcancel();
            }
        });
        
    	ProfileDB profiledb=GlobalState.STATE.getProfileDB();

        for(int i=0;i<profiledb.size();i++){
        	this.profileDBMap.put(profiledb.get(i).getName(), profiledb.get(i).getId());
        }
        this.profileNameArray.clear();
        this.profileNameArray.addAll(this.profileDBMap.keySet()); 
        this.profileSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, this.profileNameArray));
        
        
        /*
         * savedInstanceState will be nonnull when Android restores the Activity
         * after it was killed due to orientation change
         */
        
        if (null == savedInstanceState) {
            final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if (null != forwardedBundle) {
            	
            	
	        	String pluginaction=forwardedBundle.getString(LocaleConstants.LOCALE_ACTION);
	
	        	int profileid=forwardedBundle.getInt(LocaleConstants.LOCALE_EXTRA_PROFILE_ID,-1);

        		if(pluginaction!=null){
                    
        			if(pluginaction.equals(LocaleConstants.LOCALE_ACTION_ENABLE)){
        				radiobutton.check(R.id.localeedit_action_enable);
        			}
        			else if(pluginaction.equals(LocaleConstants.LOCALE_ACTION_SET_ALWAYS)){
        				radiobutton.check(R.id.localeedit_action_always);
        			}
        			else if(pluginaction.equals(LocaleConstants.LOCALE_ACTION_SET_NON_ALWAYS)){
        				radiobutton.check(R.id.localeedit_action_not_always);
        			}
        			else if(pluginaction.equals(LocaleConstants.LOCALE_ACTION_UNLOCK)){
        				radiobutton.check(R.id.localeedit_action_unlock);
        			}
        			else if(pluginaction.equals(LocaleConstants.LOCALE_ACTION_PROFILE)){
        				radiobutton.check(R.id.localeedit_action_profile);
        				if(profileid!=-1){
        					//find the profile name base on id and set it to the spinner
            				for (Map.Entry<String, Integer> entry : this.profileDBMap.entrySet()) {
            					
            				    if(entry.getValue().intValue()==profileid){
            				    	String pro=entry.getKey();
            				    	for(int i=0;i<this.profileNameArray.size();i++){
            				    		if(this.profileNameArray.get(i).equals(pro))
            				    			profileSpinner.setSelection(i);
            				    	}
            				    }

            				}
        				}
        			}
        			
        		}
            }
        }
    }
    
    private void msave(){
    	int action=this.radiobutton.getCheckedRadioButtonId();
    	if(action==R.id.localeedit_action_unlock){
        	if(isPWRight())
        	{
                final Intent result = new Intent();
                final Bundle resultBundle = new Bundle();
                resultBundle.putString(LocaleConstants.LOCALE_ACTION,LocaleConstants.LOCALE_ACTION_UNLOCK);
                result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
                                resultBundle);

                /*
                 * This is the blurb concisely describing what your setting's
                 * state is. This is simply used for display in the UI.
                 */
                final String blurb = this.getString(R.string.localeedit_unlock);
                result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

                setResult(RESULT_OK, result);
            	this.mIsHandled=true;

            	this.finish();
        	}
        	else
        		showDialog(DIALOG_ID_PW_WRONG);
    	}
    	else if(action==R.id.localeedit_action_always){
    		
            final Intent result = new Intent();
            final Bundle resultBundle = new Bundle();
            resultBundle.putString(LocaleConstants.LOCALE_ACTION,LocaleConstants.LOCALE_ACTION_SET_ALWAYS);
            result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

            /*
             * This is the blurb concisely describing what your setting's state
             * is. This is simply used for display in the UI.
             */
            final String blurb = this.getString(R.string.localeedit_always);
            result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

            setResult(RESULT_OK, result);
        	this.mIsHandled=true;

            
            this.finish();
    		
    	}
    	else if(action==R.id.localeedit_action_enable){
    		
            final Intent result = new Intent();
            final Bundle resultBundle = new Bundle();
            resultBundle.putString(LocaleConstants.LOCALE_ACTION,LocaleConstants.LOCALE_ACTION_ENABLE);
            result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

            /*
             * This is the blurb concisely describing what your setting's state
             * is. This is simply used for display in the UI.
             */
            final String blurb = this.getString(R.string.localeedit_enable);
            result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

            setResult(RESULT_OK, result);
        	this.mIsHandled=true;

            
            this.finish();
    		    		
    	}
    	else if(action==R.id.localeedit_action_not_always){
    		
            final Intent result = new Intent();
            final Bundle resultBundle = new Bundle();
            resultBundle.putString(LocaleConstants.LOCALE_ACTION,LocaleConstants.LOCALE_ACTION_SET_NON_ALWAYS);
            result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

            /*
             * This is the blurb concisely describing what your setting's state
             * is. This is simply used for display in the UI.
             */
            final String blurb = this.getString(R.string.localeedit_not_always);
            result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

            setResult(RESULT_OK, result);
        	this.mIsHandled=true;

            
            this.finish();
    		
    		
    	}
    	else if(action==R.id.localeedit_action_profile){
    		if(this.getSelectedProfileId()!=-1){
      		
                final Intent result = new Intent();
                final Bundle resultBundle = new Bundle();
                resultBundle.putString(LocaleConstants.LOCALE_ACTION,LocaleConstants.LOCALE_ACTION_PROFILE);
                resultBundle.putInt(LocaleConstants.LOCALE_EXTRA_PROFILE_ID, this.getSelectedProfileId());
                result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
    
                /*
                 * This is the blurb concisely describing what your setting's state
                 * is. This is simply used for display in the UI.
                 */
                final String blurb = this.getString(R.string.localeedit_profile);
                result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
    
                setResult(RESULT_OK, result);
            	this.mIsHandled=true;
    
                
                this.finish();
    		}
    		else
    			this.showDialog(DIALOG_ID_PROFILE_NOTSELECTED);
    		
  		
    	}
    }

    
    private void mcancel(){
    	this.setResult(RESULT_CANCELED);
    	this.mIsHandled=true;
    	this.finish();
    }
    
    private boolean isPWRight(){
    	Setting setter=new Setting(getApplicationContext());
    	if(setter.checkPassword(editpassword.getEditableText().toString()))
    		return true;
    	else{
    		return false;
    	}
    }

    private int getSelectedProfileId(){
    	
    	String current;
		int selected=profileSpinner.getSelectedItemPosition();

		if(selected!=Spinner.INVALID_POSITION){
			current=this.profileNameArray.get(selected);
	    	if (this.profileDBMap.containsKey(current))
	    		return this.profileDBMap.get(current);
	    	else{
	    		return -1;
	    	}
		}
		else
    		return -1;
    }

    
    /**
     * Override finish in order to check if the Activity was cancelled.
     */
    @Override
    public void finish()
    {
        if (!mIsHandled)
        {
            setResult(RESULT_CANCELED);
        }

        super.finish();
    }

 
    

    private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(final DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    dialog.cancel();
                    
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                {
                    dialog.cancel();

                    break;
                }
                case DialogInterface.BUTTON_NEUTRAL:
                {
                    dialog.cancel();
                    
                    break;
                }
            }
        }
    };
    
    @Override
    protected AlertDialog onCreateDialog(final int id)
    {
        AlertDialog result = null;

        switch (id)
        {
            case DIALOG_ID_PW_WRONG:
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                result = builder.create();
                result.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), defaultListener);
                result.setMessage(getString(R.string.localeedit_password_wrong_msg));
                result.setTitle(getString(R.string.localeedit_password_wrong));
            }
            break;
            
            case DIALOG_ID_HELP:{
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                result = builder.create();
                result.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), defaultListener);
                result.setMessage(getString(R.string.localeedit_help_msg));

            	result.setTitle(getString(R.string.help));

            }
            break;
            case DIALOG_ID_PROFILE_NOTSELECTED:{

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                result = builder.create();
                result.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),defaultListener);
                result.setMessage(getString(R.string.localeedit_profile_unselected_msg));

            	result.setTitle(getString(R.string.localeedit_profile_unselected));
            	
            }            
            break;
            
        }

        return result;
    }
}
