package com.bellebex.protectpronew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldaro.appprotector.MProfileService;

public class Listener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		

		Intent i = new Intent(context, MProfileService.class);
		
		  // Only screen-on starts MProfileService, with "stat" set to "screen"; other actions are
		  // ignored.
		  if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
		      i.putExtra("stat", "screen");
		      context.startService(i);
		  }
	}
	
	
}
