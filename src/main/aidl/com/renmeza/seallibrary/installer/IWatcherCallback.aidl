package com.renmeza.seallibrary.installer;

import com.renmeza.seal.library.PluginParcelable;

/**
 * Handed in by Seal's root installer: installs the activity watcher whose binder the parcel carries.
 */
interface IWatcherCallback {
	void installWatcher(in PluginParcelable binderParcel);
}
