// Stand-in: Android 1.5's activity watcher, which the framework no longer has. Only the members
// that backend.ActivityWatcher overrides.
package android.app;

interface IActivityWatcher {
	boolean activityResuming(String pkg);
	boolean activityStarting(in Intent intent, String pkg);
	boolean appCrashed(String processName, int pid, String shortMsg, String longMsg, in byte[] crashData);
	int appNotResponding(String processName, int pid, String processStats);
}
