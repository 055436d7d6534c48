/*
 * Application object that owns the app's binding to SealService and exposes its operations as
 * synchronized wrappers. Each wrapper calls the ISealService proxy directly. If the proxy is null
 * or its process has died, the wrapper starts a reconnect and returns a default (false, -1, 0 or
 * null); any other remote error goes to Utils.sendErrorMessage. Only setMainPass and
 * initiateVersionUpdate store their request so onServiceConnected can replay it once the new
 * binding arrives; other calls made while disconnected are lost. On API level 7 it also installs
 * itself as the uncaught exception handler.
 */
package com.renmeza.seallibrary;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.renmeza.seallibrary.backend.ISealService;
import com.renmeza.seallibrary.backend.MutableAppData;
import com.renmeza.seallibrary.backend.MutableAppInfos;
import com.renmeza.seallibrary.backend.SealService;
import com.renmeza.seallibrary.ui.ErrorReporter;
import com.renmeza.seallibrary.utils.DeviceInformations;
import com.renmeza.seallibrary.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class AppServiceConn extends Application implements Thread.UncaughtExceptionHandler {
	/* Fields for exception handling */
	private DeviceInformations infos = null;
	
	/* Fields for connection management */
	private ServiceConnection serviceConnection = null; 
	/**
	 * Null before the first binding and after onServiceDisconnected; that null is what sends
	 * wrapper calls into their NullPointerException reconnect path.
	 */
	private ISealService appSealService = null;
	
	/* Update variables */
	private boolean initiateVersionUpdate = false;
	/**
	 * Arguments of an initiateVersionUpdate call that could not reach the service. They are kept,
	 * with the flag above, until onServiceConnected delivers them successfully.
	 */
	private String currVersion = null;
	private String oldVersion = null;
	/* Main pass given while no service was connected, set once it is */
	private Runnable pendingMainPass = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		/* Install the crash reporter on API level 7 only */
		if(Build.VERSION.SDK_INT == 7){
			// infos is created only here, and uncaughtException needs it, so the handler is
			// installed only together with the data it uses.
			infos = new DeviceInformations(this);
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}
	
	/**
	 * Public entry to the private reconnect logic. It discards the success flag, so callers cannot
	 * tell whether binding was started.
	 */
	public void newServiceConn(){
		newServiceConnection();
	}

	public void uncaughtException(Thread t, Throwable e) {
		/* Get stacktrace */
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // The full stack trace is captured as text so it can travel to the reporter activity as an
        // intent extra.
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
		
		/* We have not handled this exception */
		Intent intent = new Intent();
	    // The reporter is addressed explicitly by package and class. NEW_TASK is required because
	    // it is started from a non-activity context.
	    intent.setClassName(Version.getMainPackage(), ErrorReporter.class.getName());
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("com.renmeza.seal.EXTRA_REPORT", infos.createDeviceReport(stacktrace));
	    
	    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	    // The report is launched by an alarm 2000 ms from now rather than directly, because the
	    // process exits on the next line; the alarm is kept by the system and opens the reporter
	    // afterwards.
	    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, PendingIntent.getActivity(this, 0, intent, 0));
	    System.exit(-1);
	}
	
	public synchronized void setOverallControl(boolean enabled) {
		try {
			// Pattern shared by every wrapper below: DeadObjectException (service process died)
			// and NullPointerException (no proxy yet) both start a reconnect and drop this
			// request. Any other RemoteException is reported as an error.
			appSealService.setOverallControl(enabled);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
	}

	public synchronized void forceMainPass() {
		try {
			// The service is always called with false here; this wrapper offers no way to pass
			// true.
			appSealService.forceMainPass(false);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
	}

	public synchronized void setMainPass(final boolean password, final boolean numeric, final String hexPassHash, final String hint) {
		// Captures this call so it can be repeated once a new binding exists. It re-enters this
		// same method, so a replay that fails again queues itself anew.
		Runnable mainPass = new Runnable() {
			public void run() {
				setMainPass(password, numeric, hexPassHash, hint);
			}
		};
		try {
			appSealService.setMainPass(password, numeric, hexPassHash, hint);
		}
		catch (DeadObjectException e) {
			// Only the latest main pass is kept; an earlier pending one is overwritten.
			pendingMainPass = mainPass;
			newServiceConnection();
		}
		catch (NullPointerException e) {
			pendingMainPass = mainPass;
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
	}

	public synchronized boolean startControlMethod(boolean useRoot) {
		try {
			// If the call never reaches the service, false is returned after the catch blocks, so
			// callers cannot tell a lost connection from a false answer.
			return appSealService.startControlMethod(useRoot);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return false;
	}

	public synchronized void setTutorialSuccessfullFinished(){
		try {
			appSealService.setTutorialSuccessfullFinished();
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
	}
	
	public synchronized void initiateVersionUpdate(String currVersion, String oldVersion) {
		try {
			appSealService.initiateVersionUpdate(currVersion, oldVersion);
		}
		catch (DeadObjectException e) {
			// Unlike most wrappers, this one remembers the update request so onServiceConnected
			// can send it; the flag and the two versions together form that pending request.
			initiateVersionUpdate = true;
			this.currVersion = currVersion;
			this.oldVersion = oldVersion;
			newServiceConnection();
		}
		catch (NullPointerException e) {
			initiateVersionUpdate = true;
			this.currVersion = currVersion;
			this.oldVersion = oldVersion;
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
	}

	public synchronized int rescanForDangerousApps() {
		try {
			return appSealService.rescanForDangerousApps();
		} 
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		// -1 marks a call that never reached the service.
		return -1;
	}
	
	public synchronized List<MutableAppData> queryAllApplications() {
		try {
			return appSealService.queryAllApplications();
		} 
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		// Null, not an empty list, signals that the service could not be reached, so callers must
		// check for it.
		return null;
	}

	public synchronized MutableAppInfos getApplicationDetails(int hashCode) {
		try {
			return appSealService.getApplicationDetails(hashCode);
		} 
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return null;
	}

	public synchronized String getApplicationPasswordHint(int hashCode) {
		try {
			return appSealService.getApplicationPasswordHint(hashCode);
		} 
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return null;
	}
	
	public synchronized int addNewApplications(List<Intent> listIntents, boolean password, boolean numeric, String hexPasswordHash, boolean linked) {
		try {
			return appSealService.addNewApplications(listIntents, password, numeric, hexPasswordHash, linked);
		} 
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		// 0 is returned when the service was unreachable, which looks the same as a service result
		// of 0.
		return 0;
	}

	public synchronized boolean removeApplications(List<Integer> listHashCodes) {
		try {
			return appSealService.removeApplications(listHashCodes);
		} 
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return false;
	}

	public synchronized void setApplicationsPass(List<Integer> listHashCodes, boolean password, boolean numeric, String hexPasswordHash, String hint) {
		try {
			appSealService.setApplicationsPass(listHashCodes, password, numeric, hexPasswordHash, hint);
		} 
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
	}

	public synchronized int createNewSituation(String situationName) {
		try{
			return appSealService.createNewSituation(situationName);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return -1;
	}

	public synchronized boolean deleteSituations(ArrayList<Integer> listSituationIds, boolean deleteApps) {
		try{
			return appSealService.deleteSituations(listSituationIds, deleteApps);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return false;
	}

	public synchronized void editSituation(String newSituationLabel, ArrayList<Intent> listNewIntents, ArrayList<String> listNewLabels, int situationId) {
		try{
			appSealService.editSituation(newSituationLabel, listNewIntents, listNewLabels, situationId);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
	}
	
	public synchronized List<String> queryAllSituations() {
		try {
			return appSealService.queryAllSituations();
		} 
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return null;
	}

	public synchronized List<String> querySituationIntentLabels(int id) {
		try {
			return appSealService.querySituationIntentLabels(id);
		} 
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return null;
	}

	public synchronized boolean assignIntentsWithSituation(List<Intent> listIntents, List<String> listLabels, int id, boolean newSituation) {
		try {
			return appSealService.assignIntentsWithSituation(listIntents, listLabels, id, newSituation);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return false;
	}

	public synchronized boolean removeAllSituationAssignments(ArrayList<Integer> listHashCodes) {
		try{
			return appSealService.removeAllSituationAssignments(listHashCodes);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return false;
	}

	public synchronized List<Integer> queryAllSituationIntents(int id) {
		try{
			return appSealService.queryAllSituationIntents(id);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return null;
	}

	public synchronized boolean setApplicationsState(boolean manually, List<Integer> listHashCodes, boolean enable, boolean linked) {
		try {
			// This wrapper always passes false as the fifth service argument.
			return appSealService.setApplicationsState(manually, listHashCodes, enable, linked, false);
		} 
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return false;
	}

	public synchronized boolean getSituationState(int id) {
		try{
			return appSealService.getSituationState(id);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return false;
	}

	public synchronized boolean setSituationState(int id, boolean state) {
		try{
			return appSealService.setSituationState(id, state);
		}
		catch (DeadObjectException e) {
			newServiceConnection();
		}
		catch (NullPointerException e) {
			newServiceConnection();
		}
		catch (RemoteException e) {
			Utils.sendErrorMessage(this, e);
		}
		return false;
	}
	
	private synchronized boolean newServiceConnection(){
    	boolean success = true;
    	// Reconnects only when there is no proxy or its binder is dead. With a live proxy the
    	// method does nothing and reports success.
    	if(appSealService == null || !appSealService.asBinder().isBinderAlive()){
	    	Intent intent = new Intent(this, SealService.class);
	    	// Starting the service, and not only binding to it, keeps it running after this
	    	// binding ends. It is started only when no running service with this class name is
	    	// found.
	    	if(findRunningService(this, SealService.class.getName()) == null){
	    		this.startService(intent);
	    	}
	    	
	    	// A binding is requested only while no ServiceConnection exists. If one already
	    	// exists, later calls rely on its callbacks instead of binding again.
	    	if(serviceConnection == null){
		    	serviceConnection = new ServiceConnection() {
					
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						// This callback arrives asynchronously after newServiceConnection has
						// returned, so the wrapper that triggered the reconnect has already
						// returned its default.
						appSealService = ISealService.Stub.asInterface(service);
						
						/* send broadcast to update UI (got a new connection) */
						AppServiceConn.this.sendBroadcast(new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT"));
						
						/* set the main pass that was given without a connection */
						if(pendingMainPass != null){
							// The pending pass is cleared before it runs, so if the replayed
							// setMainPass fails and queues itself again, that new entry is not
							// wiped.
							Runnable mainPass = pendingMainPass;
							pendingMainPass = null;
							mainPass.run();
						}
						
						/* check if update action must be triggered */
						if(appSealService != null && initiateVersionUpdate){
							try{
								appSealService.initiateVersionUpdate(currVersion, oldVersion);
							}
							catch (RemoteException e) {
								Utils.sendErrorMessage(AppServiceConn.this, e);
								// Returning here leaves the flag and the versions set, so the
								// update is tried again on the next connection.
								return;
							}
							initiateVersionUpdate = false;
							currVersion = null;
							oldVersion = null;
						}
					}
					@Override
					public void onServiceDisconnected(ComponentName name) {
						// Nulling the proxy sends the next wrapper call into its
						// NullPointerException branch, which reconnects.
						appSealService = null;
					}
				};
				// If bindService refuses, the connection object is dropped so a later call can try
				// binding again, and false is returned.
				if(!bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)){
					serviceConnection = null;
					success = false;
				}
	    	}
    	}
    	return success;
    }
    
    private static ComponentName findRunningService(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. Matching compares only the class name,
        // not the package, and null is returned when nothing matches.
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);

        if (serviceList.size() > 0) {
            for (int i = 0; i < serviceList.size(); i++) {
            	ActivityManager.RunningServiceInfo runningService = serviceList.get(i);
                ComponentName serviceName = runningService.service;

                if (serviceName.getClassName().equals(className)) {
                    return serviceName;
                }
            }
        }
        return null;
    }
}
