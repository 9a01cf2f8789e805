package com.bellebex.protectpronew;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver; its policies are in xml/device_admin (see the manifest).
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
