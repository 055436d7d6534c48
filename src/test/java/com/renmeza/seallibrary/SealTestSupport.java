/*
 * Plays the system's side of Seal's Robolectric tests. It registers the binders that bindService
 * returns, installs packages and a home activity into the package manager shadow, and waits on the
 * main looper for work or for started activities. Screens keeps activity controllers and their
 * starting intents as two parallel stacks and passes results downward when activities finish. hash
 * gives the lowercase SHA-1 hex form in which passes are sent.
 */
package com.renmeza.seallibrary;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.renmeza.seallibrary.backend.SealService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Does the system's part for the tests: installs packages, hands SealService's binder to
 * bindService and the market stand-in's to BillingService, and collects started activities.
 */
public final class SealTestSupport {

	private SealTestSupport() {}

	public static AppServiceConn app() {
		// The test application must be an AppServiceConn; any other application class fails here
		// with ClassCastException.
		return (AppServiceConn) RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates SealService and binds AppServiceConn to it, with the market stand-in bindable. */
	public static ServiceController<SealService> startService() {
		AppServiceConn app = app();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app));
		ServiceController<SealService> controller = Robolectric.buildService(SealService.class).create();
		// The binder comes from onBind of a created SealService and is registered before
		// newServiceConn asks to bind.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SealService.class),
				controller.get().onBind(null));
		app.newServiceConn();
		// Idling delivers the connection callback that bindService posts to the main looper.
		idle();
		return controller;
	}

	/** Installs a package with one launcher activity, pkg + ".Main", and returns its launch intent. */
	public static Intent installApp(String pkg, String label, String... permissions) {
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// Lets tests add a package that asks for a given permission, such as the task killer in
		// SealServiceTest.
		info.requestedPermissions = permissions;
		pm.installPackage(info);
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo activity = pm.addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// CATEGORY_DEFAULT is added so that implicit ACTION_MAIN queries also resolve to this
		// activity.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(component, filter);
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component);
	}

	/** Installs a home screen, which Logcat and the pass screens look up. */
	public static void installHome() {
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
		pm.addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(home, filter);
	}

	/** Runs the main looper until the condition holds, for work that background threads post. */
	public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Runs at most 200 rounds of 25 ms, about five seconds. The final check after the loop
		// fails the test if the condition still does not hold.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(25);
			idle();
		}
		org.junit.Assert.assertTrue("condition not reached", condition.call());
	}

	/** Forgets the activities started so far, so that nextStartedActivity sees only what comes next. */
	public static void clearStartedActivities() {
		// getNextStartedActivity removes the intent it returns, so this empty loop drains the
		// queue until it yields null.
		while (shadowOf(app()).getNextStartedActivity() != null) {
			// drop it
		}
	}

	/** Waits for the next activity that the app starts, from any thread. */
	public static Intent nextStartedActivity() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			Intent intent = shadowOf(app()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(25);
		}
		// After about five seconds with nothing started, assertNotNull on null always throws
		// AssertionError, so the return below is never reached.
		assertNotNull("no activity started", null);
		return null;
	}

	/**
	 * The activity stack, as the system keeps it: the top's started activity is created from its
	 * intent, and a finished top hands its result to the one below.
	 */
	public static final class Screens {
		/**
		 * mStack and mRequests always have the same depth; each controller sits at the same
		 * position as the intent that built it.
		 */
		private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<ActivityController<? extends Activity>>();
		private final Deque<Intent> mRequests = new ArrayDeque<Intent>();

		public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
			if (!mStack.isEmpty()) {
				// The current top is paused and stopped before the new activity is set up, as when
				// one screen covers another.
				mStack.peek().pause().stop();
			}
			ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
			mStack.push(controller);
			mRequests.push(intent);
			idle();
			return controller.get();
		}

		public Activity top() {
			settle();
			return mStack.peek().get();
		}

		/** Creates the activity that the top started last. */
		@SuppressWarnings("unchecked")
		public Activity next() throws ClassNotFoundException {
			Activity top = top();
			// A startActivityForResult record takes precedence over a plain start. The assert
			// fails when the top started nothing.
			ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
			Intent intent = forResult != null ? forResult.intent : shadowOf(top).getNextStartedActivity();
			assertNotNull("no activity started by " + top, intent);
			return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		}

		/** Pops finished activities, delivers their results and resumes the one below. */
		public void settle() {
			idle();
			// The bottom activity is never popped, even while finishing, so top always has an
			// activity to return.
			while (mStack.size() > 1 && mStack.peek().get().isFinishing()) {
				Activity finished = mStack.pop().pause().stop().destroy().get();
				Intent request = mRequests.pop();
				// The finished activity's request intent, result code and result data are handed
				// to the one below, as onActivityResult would receive them.
				shadowOf(mStack.peek().get()).receiveResult(request, shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent());
				// The one below is restarted only if it is not itself finishing; otherwise the
				// loop pops it in turn.
				if (!mStack.peek().get().isFinishing()) {
					mStack.peek().restart().resume();
				}
				idle();
			}
		}
	}

	/** The SHA-1 hex hash that the pass screens send for a pass. */
	public static String hash(String pass) throws Exception {
		StringBuilder hex = new StringBuilder();
		// getBytes uses the default charset. Each byte becomes two lowercase hex digits, so -1
		// gives "ff" and 10 gives "0a", and the result always has 40 characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(pass.getBytes())) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
