/*
 * Handles a widget tap as a one-shot action: each start either turns protection on or opens the
 * lock screen, then the service stops itself. When protection is off, it turns it on, shows a
 * toast and starts MProfileService. When protection is on, it needs a saved lock key and launches
 * LockScreen in unlock mode with this app's package name, lock method and key.
 */
package com.bellebex.protectpronew;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jaldaro.appprotector.MProfileService;
import com.jaldaro.appprotector.locks.LockScreen;

public class WidgetService extends Service{

	private Setting setter;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per service instance; onStart relies on it being set here.
		setter = new Setting(this);
		Log.i("carrot", "widget service start");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(!setter.isEnable()){
			setter.setEnable(true);
			Toast.makeText(this, "App Protector is running...", Toast.LENGTH_SHORT).show();
			Intent mI = new Intent(this, MProfileService.class);
			startService(mI);
		}
		else{
			if(setter.getLockKey() == null){
				Toast.makeText(this, R.string.enter_app_to_set_inital_lock_key, Toast.LENGTH_LONG).show();
			} else{
				
				Intent lockScreen = new Intent(this, LockScreen.class);
				// NEW_TASK is required to start an activity from a service context.
				lockScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				lockScreen.putExtra(LockScreen.EXTRA_UNLOCK, true);
				lockScreen.putExtra(LockScreen.KEY_PKG_NAME, getPackageName());
				lockScreen.putExtra(LockScreen.KEY_LOCK_METHOD, setter.getLockMethod());
				lockScreen.putExtra(LockScreen.KEY_LOCK_KEY, setter.getLockKey());
				startActivity(lockScreen);
			}
		}
		// Stops after every start, so each tap is handled once and the service does not stay
		// running.
		this.stopSelf();
	}

	@Override
	public void onDestroy() {
		Log.i("carrot", "widget service stops");
		super.onDestroy();
	}

	
}
