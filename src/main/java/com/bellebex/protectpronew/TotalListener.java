/*
 * Starts MProfileService in response to every broadcast this receiver gets, without checking the
 * intent's action.
 */
package com.bellebex.protectpronew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldaro.appprotector.MProfileService;

public class TotalListener extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, MProfileService.class));
	}

}
