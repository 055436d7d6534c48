/*
 * Adapts the binder calls Seal makes to a plug-in into calls on a Plugin object. Each method
 * forwards its arguments unchanged. Only onAppUpdate does work of its own: it resolves the
 * received intent into an icon and a label through the plug-in's PackageManager before forwarding.
 */
package com.renmeza.seal.library;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * Receives Seal's IPlugin calls and hands them to the Plugin's abstract methods.
 */
class IPluginImpl extends IPlugin.Stub
{
    private final Plugin mPlugin;

    IPluginImpl(Plugin plugin)
    {
        mPlugin = plugin;
    }

    /**
     * Turns the intent of the protected application into its icon and label; a given label wins.
     */
    @Override
    public void onAppUpdate(IntentParcelable intentParcelable, String label, boolean firstTry, int tries,
                            long deadline, boolean disableControl)
    {
        Drawable icon = null;
        Intent intent = intentParcelable != null ? intentParcelable.getIntent() : null;
        if (intent != null)
        {
            PackageManager pm = mPlugin.getContext().getPackageManager();
            // If no activity resolves the intent, or the parcel held none, icon stays null and
            // label stays as passed, which may be null; the Plugin is called either way.
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            if (resolveInfo != null)
            {
                icon = resolveInfo.loadIcon(pm);
                if (label == null)
                {
                    label = resolveInfo.loadLabel(pm).toString();
                }
            }
        }
        mPlugin.onAppUpdate(icon, label, firstTry, tries, deadline, disableControl);
    }

    @Override
    public void onPassSucceeded()
    {
        mPlugin.onPassSucceeded();
    }

    @Override
    public void onPassFailed(int remainingTries, long deadline)
    {
        mPlugin.onPassFailed(remainingTries, deadline);
    }
}
