/*
 * Sets up how SealService learns about app starts. Its constructor first fills the service's
 * reflected activity-manager handles, then starts a control method based on the saved
 * configuration. A non-root method runs a Logcat reader on its own thread. The root method parses
 * shell output for a package path and runs a command with it on a background thread.
 * rootInstallActivityWatcher hands an activity-watching binder to a remote callback so that
 * callbacks reach ActivityStarting.
 */
package com.renmeza.seallibrary.backend;

import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.renmeza.seallibrary.Version;
import com.renmeza.seal.library.PluginParcelable;
import com.renmeza.seallibrary.installer.IWatcherCallback;
import com.renmeza.seallibrary.utils.Configuration;
import com.renmeza.seallibrary.utils.StringObfuscator;
import com.renmeza.seallibrary.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppControlManager {
	
	private SealService sealService = null;
	private final StringObfuscator ob = new StringObfuscator();
	private Logcat logcat = null;
	protected int lastTaskId = 0;
	protected String lastPackage = null;

	/**
	 * loadMethods must run first, because the control paths rely on the handles it stores on
	 * sealService. With "root" configured, the non-root method is started before the root one.
	 */
	public AppControlManager(SealService service) {
		sealService = service;
		loadMethods();
		if (!Configuration.getControlMethod(service).equals("none_set")) {
			startControlMethod(false,false);
			boolean root = Configuration.getControlMethod(sealService).equals("root");
			if (root) {
				startControlMethod(true, false);
			}
		}
	}
	
	/**
	 * Fills moveTaskToBack, one of moveTaskToFront or moveTaskToFront2, and activityManager
	 * on sealService. If a step fails, the fields after it stay unset and the error is reported.
	 */
	private void loadMethods() {
		try {
			Class<?> activityManagerNative = Class.forName(ob.unObfuscate("delmompgmjenjglknaooohedlmnhgkdadbloaineekfpllfbhloblcfdmcnaffdglgjbgjddpecjfiil"));
			Class<?> iActivityManager = Class.forName(ob.unObfuscate("delmompgmjenjglkbckpehjheocbigbaffbfalfjpkikgdpjipmaffchegmmpfeo"));
		        
			Class[] parameterType = null;
			Method getDefault = activityManagerNative.getMethod(ob.unObfuscate("gmcjpckccockkfhgnjobicbjglpbhllc"), parameterType);
	
			sealService.moveTaskToBack = iActivityManager.getMethod(ob.unObfuscate("pegapkieholpdjlgopddjmgcboifpcoc"), int.class);

			// If the single-argument moveTaskToFront is missing, the two-argument variant is
			// stored instead, so exactly one of the two fields gets set.
			try {
				sealService.moveTaskToFront = iActivityManager.getMethod(ob.unObfuscate("pegapkieholpdjlgiakokbalhiobmkbe"), int.class);
			} catch (NoSuchMethodException nsme) {
				sealService.moveTaskToFront2 = iActivityManager.getMethod(ob.unObfuscate("pegapkieholpdjlgiakokbalhiobmkbe"), int.class, int.class);
			}

			Object[] argument = null;
			sealService.activityManager = getDefault.invoke(null, argument);
		} catch (ClassNotFoundException cnfe) {
			Utils.sendErrorMessage(sealService, cnfe);
		} catch (NoSuchMethodException nsme) {
			Utils.sendErrorMessage(sealService, nsme);
		} catch (InvocationTargetException ite) { 
			Utils.sendErrorMessage(sealService, ite);
		} catch (IllegalAccessException iae) {
			Utils.sendErrorMessage(sealService, iae);
		}
	}

	/**
	 * Returns false only when the root path fails to parse the shell output, or when root was
	 * requested with msgReceiver set and su is unavailable. A root request always starts the
	 * non-root method first, so a Logcat reader runs alongside.
	 */
	public boolean startControlMethod(boolean root, boolean msgReceiver) {
		boolean result = true;
		if (root) {
			startControlMethod(false, false);
		}
		if (root && ShellInterface.isSuAvailable()) {
			String output = ShellInterface.getProcessOutput(ob.unObfuscate("ahpdiamfjlajimnkogjbcjkonmahngab"));
			if (output == null) {
				return false;
			}
			int indexStart = output.indexOf(ob.unObfuscate(Version.getOBPackageName()));
			int indexEnd = output.indexOf(ob.unObfuscate("jnggclempndbmjpp"), indexStart);
			// Either marker being missing, or the end marker not falling after the start, aborts
			// with false before any substring is taken.
			if (indexStart == -1 || indexEnd == -1 || indexEnd <= indexStart) {
				return false;
			}

			// The substring runs through the end marker plus four characters past its start. For
			// example, with start 10 and end marker at 30, it covers indices 10 to 33.
			String sealPackageName = output.substring(indexStart, indexEnd + 4);
			final String sealPath = ob.unObfuscate("hneloobeoffjokdnccfahbhgdfhbohoh") + sealPackageName;			
			// The command runs on a separate thread, so the caller does not wait for it.
			Thread rootThread = new Thread(new Runnable() {
				@Override
				public void run() {
					ShellInterface.getProcessOutput(ob.unObfuscate("jakladmkkmfpgehnaaofpigednkeiclacfgoodkiohojddba") +
							sealPath + ob.unObfuscate("cflmcagnlagkfogeibmjcciffbipcgedelegnlbajkbjnaknnndgifhhklbbdhefjfpkmpempjnaglmjlihhoabiicdjjdjjmekldjohmmaigkidincjfplpepgebjgligccaopddpfmpang"));
				}});
			rootThread.start();
		} else {
			if (root && msgReceiver) {
				result = false;
			} else {
				// Any previous Logcat reader is stopped before a new one replaces it, so only one
				// stays referenced.
				if (logcat != null) {
					logcat.stop();
				}
				logcat = new Logcat(sealService);
				Thread logcatThread = new Thread(logcat);
				logcatThread.start();
			}
		}
		return result;
	}
	
	/**
	 * Wraps an ActivityController, or an ActivityWatcher when the SDK string is "3", as a
	 * PluginParcelable and passes it to the remote callback's installWatcher.
	 */
	public void rootInstallActivityWatcher(IBinder binder) {
		IWatcherCallback watcherCallback = IWatcherCallback.Stub.asInterface(binder);
		
		
		Parcel parcel = Parcel.obtain();
		
		
		if (!Build.VERSION.SDK.equals("3")) {
			parcel.writeStrongBinder(new ActivityController(sealService).asBinder());
		} else {
			parcel.writeStrongBinder(new ActivityWatcher(sealService).asBinder());
		}
		// Rewinding to position 0 lets createFromParcel read back the binder that was just
		// written.
		parcel.setDataPosition(0);
		
		PluginParcelable binderParcel = PluginParcelable.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		
		try {
			watcherCallback.installWatcher(binderParcel);
		} catch (RemoteException re) {
			Utils.sendErrorMessage(sealService, re);
		}
	}
}
