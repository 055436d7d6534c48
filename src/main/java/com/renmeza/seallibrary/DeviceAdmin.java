/*
 * Device-admin receiver whose onDisabled callback is left empty, so losing admin rights triggers
 * no action here.
 */
package com.renmeza.seallibrary;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceAdmin extends DeviceAdminReceiver {

	@Override
	public void onDisabled(Context context, Intent intent) {
		// empty
	}
	
}
