/*
 * Base class for an activity guard that asks Seal for a pass by broadcast. requestPass sends an
 * explicit intent naming the controlled activity's class and package. The intent also carries a
 * parcel holding a callback binder built from IProtectionImpl around this object. Subclasses
 * implement the two outcome methods.
 */
package com.renmeza.seal.library;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

public abstract class Protection
{
    /* Constants */
    private static final String SEAL_REQUEST_RECEIVER = "com.renmeza.seallibrary.backend.RequestReceiver";
    private static final String EXTRA_PROTECTION_COMPONENT_CLASS = "com.renmeza.seal.library.EXTRA_PROTECTION_COMPONENT_CLASS";
    private static final String EXTRA_PROTECTION_COMPONENT_PACKAGE = "com.renmeza.seal.library.EXTRA_PROTECTION_COMPONENT_PACKAGE";
    private static final String EXTRA_PROTECTION_PARCELABLE = "com.renmeza.seal.library.EXTRA_PROTECTION_PARCELABLE";

    /**
     * Sends a broadcast to Seal's request receiver asking for the pass of the given activity. The
     * activity's component and a callback binder are passed along, so Seal can report back through
     * {@link #onPassCorrect()} or {@link #onPassAborted()}.
     * 
     * @param controlledActivity
     *            the activity that was started and has to be controlled
     */
    public void requestPass(Activity controlledActivity)
    {
        // The component is set explicitly to a receiver class in a fixed package, so only that
        // receiver gets the broadcast.
        Intent requestIntent = new Intent();

        /* Set intent package and component */
        requestIntent.setComponent(new ComponentName("com.renmeza.sealtrial",
                                                     SEAL_REQUEST_RECEIVER));
        
        /* Pass the component of the controlled activity */
        ComponentName cn = controlledActivity.getComponentName();

        // Class and package go as two separate plain string extras under their own keys.
        requestIntent.putExtra(EXTRA_PROTECTION_COMPONENT_CLASS, cn.getClassName());
        requestIntent.putExtra(EXTRA_PROTECTION_COMPONENT_PACKAGE, cn.getPackageName());
        
        /* Pass the callback binder */
        PluginParcelable parcel = new PluginParcelable();
        // Each request creates a new callback binder wrapping this protection.
        parcel.setIBinder(new IProtectionImpl(this).asBinder());
        parcel.setIdentifier(0); // unused
        
        requestIntent.putExtra(EXTRA_PROTECTION_PARCELABLE, parcel);

        // sendBroadcast returns at once, so this method learns nothing about the result; the
        // outcome can come back only later through the callback binder.
        controlledActivity.sendBroadcast(requestIntent);
    }
    
    /**
     * Implemented by all of the protections. Called when the user has entered the pass correctly.
     */
    public abstract void onPassCorrect();

    /**
     * Implemented by all of the protections. Called when the user has aborted the pass entering.
     */
    public abstract void onPassAborted();
}
