package com.bellebex.protectpronew;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the system to make AdminReceiver a device admin, then finishes.
 */
public class SetDeviceAdmin extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
				.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class))
				.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.setdeviceadmin_explanation)));
		finish();
	}
}
