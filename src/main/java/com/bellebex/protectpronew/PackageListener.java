/*
 * Starts MProfileService for every broadcast it receives, without reading the intent's action or
 * extras.
 */
package com.bellebex.protectpronew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldaro.appprotector.MProfileService;

public class PackageListener extends BroadcastReceiver{
  
  @Override
  public void onReceive(Context context, Intent intent) {
    
      context.startService(new Intent(context, MProfileService.class));
    
  }

}
