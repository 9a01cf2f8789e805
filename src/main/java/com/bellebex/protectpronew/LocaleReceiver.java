/*
 * Handles the Locale "fire setting" broadcast. It checks the action, then checks that the intent
 * extras and the nested plug-in bundle can be read, and reads the action string that the edit
 * screen stored. It applies that action to Setting and starts MProfileService with an "update"
 * extra. Every branch that changes settings also clears the free flag. An unrecognised action
 * string falls through without changing anything or starting the service.
 */
package com.bellebex.protectpronew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jaldaro.appprotector.MProfileService;

/**
 * This is the BroadcastReceiver for receiving Intents fired by Locale.
 *
 */
public class LocaleReceiver extends BroadcastReceiver
{
	
    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Calling equals on the constant keeps this comparison null-safe when the intent carries
        // no action.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
        {
            Log.e("carrot",String.format("Received unexpected Intent action %s",intent.getAction()));
            return;
        }
        
        /*
         * Always be strict on input parameters! A malicious third-party app
         * could send a malformed Intent.
         */

        try
        {            
            Bundle extraBundle=intent.getExtras();
            // containsKey(null) forces the bundle to unparcel here, inside the try, so an
            // unreadable extra fails now and not at a later read.
            if (null != extraBundle)
            	extraBundle.containsKey(null);
            
        }
        catch (final Exception e)
        {
            Log.e("carrot","Custom serializable attack detected; do not send custom Serializable subclasses to this receiver",e);

            return;
        }
        	
    	
        final Bundle localeBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (null == localeBundle)
        {
            Log.e("carrot","Received null BUNDLE"); //$NON-NLS-1$

            return;
        }

        try
        {
            // This repeats the unparcel check for the nested bundle, which is read separately from
            // the outer extras.
            localeBundle.containsKey(null);
        }
        catch (final Exception e)
        {
            Log.e("carrot","Custom serializable attack detected; do not send custom Serializable subclasses to this receiver",e);

            return;
            
        }

        


        if (!localeBundle.containsKey(LocaleConstants.LOCALE_ACTION))
        {
            Log.e("carrot", "Missing ACTION param in Bundle"); //$NON-NLS-1$

            return;
        }
        
        final String pluginaction = localeBundle.getString(LocaleConstants.LOCALE_ACTION);

        // getString returns null when the key holds a non-string value, so this rejects that case
        // as well as an empty string.
        if (TextUtils.isEmpty(pluginaction))
        {
            Log.e("carrot","LOCALE_ACTION was empty");  //$NON-NLS-1$

            return;
        }
        
    	Setting setter=new Setting(context);
        // One intent is shared by every branch; the "update" extra is the only payload sent to the
        // service.
        Intent i=new Intent(context, MProfileService.class);
    	
        i.putExtra("update",true);
   
        if(pluginaction.equals(LocaleConstants.LOCALE_ACTION_ENABLE)){
    		setter.setEnable(true);
    		setter.setFree(false);
    		context.startService(i);
        }
        else if(pluginaction.equals(LocaleConstants.LOCALE_ACTION_SET_ALWAYS)){
    		setter.setEnable(true);
    		setter.setFree(false);
    		// Only the always and non-always actions touch always-lock, so ENABLE keeps whatever
    		// always-lock value was stored before.
    		setter.setAlwaysLock(true);
    		context.startService(i);
        }
        else if(pluginaction.equals(LocaleConstants.LOCALE_ACTION_SET_NON_ALWAYS)){ 
    		setter.setEnable(true);
    		setter.setFree(false);
    		setter.setAlwaysLock(false);
    		context.startService(i);
        }
        else if(pluginaction.equals(LocaleConstants.LOCALE_ACTION_UNLOCK)){
    		// UNLOCK turns protection off through setEnable(false) and not by marking the state
    		// free.
    		setter.setEnable(false);
    		setter.setFree(false);
    		context.startService(i);
        }
        else if(pluginaction.equals(LocaleConstants.LOCALE_ACTION_PROFILE)){
        	// The default of -1 marks a missing id; a stored id of -1 would be treated as missing
        	// too.
        	int profileId=localeBundle.getInt(LocaleConstants.LOCALE_EXTRA_PROFILE_ID,-1);
        	
        	
        	if(profileId==-1){
                Log.e("carrot","receiver get action profile but no extra found"); //$NON-NLS-1$

                return;
        	}
        	setter.setActiveProfile(profileId);
    		setter.setFree(false);
        	setter.setEnable(true);
    		context.startService(i);
        }
    }
}
