package com.bellebex.protectpronew;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.flurry.android.FlurryAgent;

/**
 * Promotion screen opening R.string.market_clutch. Analytics calls run only when isUseStatistics()
 * is true.
 */
public class Feedback extends Activity 
{
	private Setting	setter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedbackview);
        
        setter = new Setting(getApplicationContext());
        
        View btn = findViewById(R.id.feedback_clutch);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (setter.isUseStatistics())
					FlurryAgent.logEvent("EVENT-MORE-CLICK");
				
				buyClutch();
				
			}
		});
    }
    
    public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setCaptureUncaughtExceptions(false);
		
		if (setter.isUseStatistics())
			FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
    	
    }
    
    @Override
	public void onResume()
	{
		super.onResume();
		
		if (setter.isUseStatistics())
			FlurryAgent.logEvent("EVENT-MORE-OPEN");
		
	}
    
    @Override
	public void onStop()
	{
		super.onStop();
					
		if (setter.isUseStatistics())	
		   FlurryAgent.onEndSession( this );
	}
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Finishing on pause means leaving this screen always discards it, and returning builds a
    	// new one.
    	finish();
    }
    
    @Override
	public void onBackPressed() 
    {
		// Back always leads to Main, not to whatever screen was below.
		startActivity(new Intent(this,Main.class));
		finish();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// The back key is consumed here, also sending the user to Main.
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
    	{
    		startActivity(new Intent(this,Main.class));
    		finish();
    		return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    private void buyAP()
	{
		Intent buyI = new Intent();
		buyI.setAction(Intent.ACTION_VIEW);
		buyI.setData(Uri.parse(getString(R.string.market_ap)));
		startActivity(buyI);
	}
    
    private void buyClutch()
	{
		Intent buyI = new Intent();
		buyI.setAction(Intent.ACTION_VIEW);
		buyI.setData(Uri.parse(getString(R.string.market_clutch)));
		startActivity(buyI);
	}


}
