/*
 * Owns the status bar notification that keeps SealService in the foreground, and reacts to its own
 * broadcasts. The constructor registers this receiver for ACTION_NOTIFICATION on the service.
 * Clicks, control changes, start requests and style updates arrive as extras, and each ends in a
 * pass prompt, in toggleControl or in a fresh notification from createNotification. The
 * notification's icon and text follow the service's overallControl field, so the service must hold
 * the current state before a notification is built.
 */
package com.renmeza.seallibrary.backend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.widget.Toast;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.Version;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.Utils;

/**
 * Creates a new notification for the status bar and controls the enabling / disabling of the SealService.<br><br>
 * The style of the notification is configurable by the user. The notification is shown via <i>Service.startForeground(id, notification)</i>.
 */
public class ServiceNotification extends BroadcastReceiver {
	
	// Notification values
	public static final String ACTION_NOTIFICATION = "com.renmeza.seal.backend.ACTION_NOTIFICATION";
	/**
	 * These are boolean extras; onReceive checks the click, the control change and the start
	 * request in that order and acts on the first one that is true.
	 */
	public static final String EXTRA_CONTROL_CHANGED = "com.renmeza.seal.backend.EXTRA_CONTROL_CHANGED";
	public static final String EXTRA_START_NOTIFY = "com.renmeza.seal.backend.EXTRA_START_NOTIFY";
	/**
	 * Int extra carrying a new status bar setting; only values of 0 or more rebuild the
	 * notification.
	 */
	public static final String EXTRA_UPDATE_NOTIFY = "com.renmeza.seal.backend.EXTRA_UPDATE_NOTIFY";
	public static final String EXTRA_NOTIFICATION_CLICK = "com.renmeza.seal.backend.EXTRA_CLICK";
	
	public static final int NOTIFICATION_ID = 5;
	
	// The service this notification belongs to
	private static SealService mSealService;
	// The notification manager to send, cancel and create notifications
	private NotificationManager mNM;

	
	/**
	 * Registers the BroadcastReceiver from this object and save it in this class.
	 * 
	 * @param sealService
	 * 		Current SealService instance.
	 */
	public ServiceNotification(final SealService sealService) {
		// The field is static, so every instance shares the service passed to the most recent
		// constructor. The receiver is registered with the permission from
		// Version.getPermission(), so only senders holding it reach onReceive, and the click
		// PendingIntent built in createNotification sends this same action.
		mSealService = sealService;
		
		// Register BroadcastReceiver that listens to events of the notification
		mSealService.registerReceiver(this, new IntentFilter(ACTION_NOTIFICATION), Version.getPermission(), null);
		
		// Get NotificationManager
		mNM = (NotificationManager) mSealService.getSystemService(Context.NOTIFICATION_SERVICE);
	}	
	
	
	/**
	 * Reacts on changes on the notification when the user clicks on it or the overall control changes.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		if (intent.getBooleanExtra(EXTRA_NOTIFICATION_CLICK, false)) {
			// A click with control on asks for the main pass; with control off, the click switches
			// control on.
			if (Configuration.getOverallControl(mSealService)) {
				try {
					mSealService.myServiceStub.forceMainPass(true);
				} catch (RemoteException e) {
					Utils.sendErrorMessage(mSealService, e);
				}
			} else {
				toggleControl();
			}
		} else if (intent.getBooleanExtra(EXTRA_CONTROL_CHANGED, false)) {
			// Just changed on preference / settings
			toggleControl();
		} else if (intent.getBooleanExtra(EXTRA_START_NOTIFY, false)) {
			startForeground();
		} else if (intent.getIntExtra(EXTRA_UPDATE_NOTIFY, -1) >= 0) {
			// Start notification using new status bar value or refresh current settings
			mNM.cancel(NOTIFICATION_ID);
			// The old notification is cancelled before the new one is posted under the same id.
			mNM.notify(NOTIFICATION_ID, createNotification(intent.getIntExtra(EXTRA_UPDATE_NOTIFY, -1)));
		}
	}
	
	
	/**
	 * Start notification foreground (sticky).
	 */
	public void startForeground() {
		// Passing -1 makes createNotification use the stored status bar setting.
		mSealService.startForeground(NOTIFICATION_ID, createNotification(-1));
	}
	
	
	/**
	 * Stop foreground state and remove notification.
	 */
	public void stopForeground() {
		mSealService.stopForeground(true);
	}
	
	
	// --------------------------------------------------
	// --------------- Control and UI -------------------
	// --------------------------------------------------
	
	/**
	 * Enables or disables Seal after called by the notification.
	 * 
	 * The new state of the control is saved to the settings and passed to the service.
	 */
	private void toggleControl() {
		// The new state is the inverse of the stored setting, not of the service field.
		boolean overallControl = !Configuration.getOverallControl(mSealService);
		Configuration.setOverallControl(mSealService, overallControl);
		try {
			// The setting is saved and the service is told before the notification is rebuilt,
			// since createNotification reads the service's overallControl.
			mSealService.myServiceStub.setOverallControl(overallControl);
		} catch (RemoteException e) {
			// Ignored
		}
		
		mNM.cancel(NOTIFICATION_ID);
		mNM.notify(NOTIFICATION_ID, createNotification(-1));
		
		CharSequence text;
		
		if (overallControl) {
			text = mSealService.getText(R.string.seal_notification_toast_on);
		} else {
			text = mSealService.getText(R.string.seal_notification_toast_off);
		}
		
		Toast.makeText(mSealService, text, Toast.LENGTH_SHORT).show();
	}
		

	/**
	 * Create a notification depending on the current settings.<br><br>
	 * 
	 * @param newValueOfStatusBarSetting
	 * 		The new status bar setting, or a negative value to use the stored setting.
	 * @return
	 * 		Refreshed notification object.
	 */
	private Notification createNotification(final int newValueOfStatusBarSetting) {
		Notification notification;
		
		// Default icon: using or not using control
		if (mSealService.overallControl) {
			notification = new Notification(R.drawable.statusbar_on, mSealService.getText(R.string.app_name), System.currentTimeMillis());
		} else {
			notification = new Notification(R.drawable.statusbar_off, mSealService.getText(R.string.app_name), System.currentTimeMillis());
		}
					
		// FLAG_ONGOING_EVENT keeps the notification from being cleared by the user.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		// Pending intent for click of notification
		Intent clickIntent = new Intent(ACTION_NOTIFICATION);
		clickIntent.putExtra(EXTRA_NOTIFICATION_CLICK, true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// each time.
		PendingIntent intent = PendingIntent.getBroadcast(mSealService, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    
		// Notification content, controlled by enabling state
		CharSequence message;

		if (mSealService.overallControl) {
			message = mSealService.getText(R.string.seal_notification_msg_on);
		} else {
			message = mSealService.getText(R.string.seal_notification_msg_off);
		}
		
		notification.setLatestEventInfo(mSealService, mSealService.getText(R.string.app_name), message, intent);
		
		// Notification style, controlled by preferences
		int statusBarValue;
		// Example: an EXTRA_UPDATE_NOTIFY of 2 builds with value 2, while the -1 passed by
		// startForeground or toggleControl reads the stored setting.
		if (newValueOfStatusBarSetting >= 0) {
			statusBarValue = newValueOfStatusBarSetting;
		} else {
			statusBarValue = Configuration.getStatusBarNotification(mSealService);
		}
		
		// Cases that build a new Notification drop the icon, flag, text and click action set
		// above, and any value other than 1, 2 or 3 keeps the notification as built.
		switch (statusBarValue) {
		case 3:
			notification = new Notification();
			break;
		case 1:
			// Check API level and hide the icon for pre API 9
			if (Build.VERSION.SDK.equals("3") || Build.VERSION.SDK.equals("4") || Build.VERSION.SDK.equals("5") ||  Build.VERSION.SDK.equals("6") ||  Build.VERSION.SDK.equals("7") ||  Build.VERSION.SDK.equals("8")) {
				// Example: SDK "8" only gets its icon set to -1, while "9" or later gets a new
				// notification with the empty icon and the same text and click action.
				notification.icon = -1;
			} else {
				// A notification with an empty icon from API 9 on
				if (mSealService.overallControl) {
					notification = new Notification(R.drawable.statusbar_empty, mSealService.getText(R.string.app_name), System.currentTimeMillis());
				} else {
					notification = new Notification(R.drawable.statusbar_empty, mSealService.getText(R.string.app_name), System.currentTimeMillis());
				}
			
				notification.setLatestEventInfo(mSealService, mSealService.getText(R.string.app_name), message, intent);
			}
			break;
		case 2:
			// Value 2 replaces the notification with an empty one only while control is on.
			if (mSealService.overallControl) {
				notification = new Notification();
			}
			break;
		}
	
		return notification;	
	}
}
