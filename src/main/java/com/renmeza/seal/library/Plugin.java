/*
 * Connects a pass-entry plugin to Seal's service. A subclass first calls establishConnection with
 * its starting intent; that call unpacks a binder and an identifier from the intent, wraps the
 * binder as the service proxy and registers a callback binder built around this plugin. Every
 * other public call then hashes or forwards data to that proxy and tags it with the identifier.
 * The proxy, the identifier and the context are the shared state. Each call checks isConnected
 * first and, if the link is absent or dead, logs and returns a default instead of throwing.
 */
package com.renmeza.seal.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.renmeza.seallibrary.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Plugin
{
    /**
     * Proxy to Seal's service, null until establishConnection finds a valid connection parcel;
     * isConnected tests it together with the liveness of its binder.
     */
    private IService mService = null;
    /**
     * Identifier from the connection parcel, sent with every service call. establishConnection
     * rejects values of zero or below.
     */
    private int mIdentifier;
    /**
     * Set by establishConnection once both arguments pass the null check; getContext returns null
     * before that.
     */
    private Context mContext = null;

    /**
     * Handles the back key while the plugin asks for a pass. The user is always sent to the home
     * screen.
     * 
     * <p>
     * If a home launcher is available (see {@link Utils#isHomeAvailable(Activity)}), a connected
     * Seal is told that the pass entering was aborted. Otherwise the user gets a toast asking to set
     * a launcher.
     * </p>
     * 
     * @param activity
     *            The activity, the event was called from.
     * @return true if a home launcher was available, otherwise false.
     */
    public boolean onBackKey(Activity activity)
    {
        // Stays true unless no home launcher is found.
        boolean success = true;
        /* Always go to the home screen on back pressed */
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The home screen is requested before the launcher check, so the start is attempted even
        // when the toast is shown afterwards.
        activity.startActivity(i);
        if (Utils.isHomeAvailable(activity))
        {
            try
            {
                // Seal is told about the abort only over a live link; an unconnected plugin just
                // goes home without notifying anyone.
                if (isConnected())
                    mService.passAborted(mIdentifier);
            }
            catch (RemoteException e)
            {
                Log.w("[Seal Plugin]", "Could not inform Seal about aborted pass entering.");
            }
        }
        else
        {
            // The message text is looked up by resource name through Utils, using the activity's
            // package manager.
            Toast toast =
                Toast.makeText(activity,
                               Utils.getTextResource(activity.getPackageManager(),
                                                     "appstarted_set_launcher"),
                               Toast.LENGTH_LONG);
            toast.show();
            success = false;
        }
        return success;
    }

    /**
     * You must call this method! If it's not called, the other calls to Seal will not be done.
     * 
     * @param context
     *            The context you call this method from, must not be null.
     * @param intent
     *            The intent that initiated the start, must not be null. (Normally, that's getIntent
     *            called from your starting activity).
     */
    public void establishConnection(Context context, Intent intent)
    {
        // A second call while the binder is alive is ignored, so the first identifier and callback
        // stay registered; this check also runs before the null check below, so nulls passed to a
        // connected plugin do not throw.
        if(isConnected())
        {
            Log.e("Seal library", "already connected...");
            return; // already established connection
        }

        if (intent == null || context == null)
        {
            throw new IllegalArgumentException("error: all parameters must not be null");
        }
        // The context is stored before the extras are read, so getContext works even when the
        // intent carries no connection parcel.
        mContext = context;

        Bundle extras = intent.getExtras();
        // Missing extras or a missing parcel leave the plugin unconnected without an error; later
        // calls then only log and return their defaults.
        if (extras != null)
        {
            PluginParcelable parcelable =
                (PluginParcelable)extras.getParcelable("com.renmeza.seal.library.EXTRA_CONNECTION");
            if (parcelable != null)
            {
                /* Now we've the parcel, we just need to set it */
                IBinder binder = parcelable.getIBinder();
                mIdentifier = parcelable.getIdentifier();
                // mIdentifier is assigned before this check. For example, a parcel with a binder
                // and identifier 0 (the PluginParcelable default) throws here, and mService stays
                // null.
                if (binder == null || mIdentifier <= 0)
                {
                    throw new NullPointerException(
                                                   "error: invalid intent passed");
                }
                /* Set the Seal processed based binder */
                mService = IService.Stub.asInterface(binder);

                /* Set new library parcelable containing info about this callback parcelable */
                try
                {
                    // The callback parcel reuses the same identifier, so Seal can match the
                    // callback binder to this plugin's session.
                    PluginParcelable libraryParcel = new PluginParcelable();
                    libraryParcel.setIBinder(new IPluginImpl(this).asBinder());
                    libraryParcel.setIdentifier(mIdentifier);
                    // A RemoteException here is only logged. mService stays set, so the plugin
                    // still counts as connected although the callback may not be registered.
                    mService.setLibraryCallback(libraryParcel);
                }
                catch (RemoteException e)
                {
                    Log.e("[Seal Plugin]", "could not set library callback");
                }
            }
        }
    }

    /**
     * After you established a connection successful (see {@link
     * #establishConnection(Context, Intent)}) you can pass the entered password to Seal to do the
     * password checking job.
     * 
     * @param passwordPlainText
     *            the plain text password the user entered
     */
    public void checkPass(String passwordPlainText)
    {
        // Without a live connection the entered pass is dropped; only a log line records it.
        if(!isConnected())
        {
            Log.e("[Seal Plugin]", "did not call establishConnection before");
            return;
        }

        /* Get hash in hex format */
        byte[] hash = null;
        try
        {
            // Only the hex form of the SHA-1 digest goes to the service, never the plain text. The
            // string is encoded with the platform default charset before hashing.
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            hash = digester.digest(passwordPlainText.getBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            /* shouldn't happen anyway */
            throw new RuntimeException("exception: no SHA-1 algorithm found");
        }
        String hashHex = Utils.toHexString(hash, 0, hash.length);

        /* Pass hash to service */
        try
        {
            // Nothing is returned to the caller, so the outcome has to arrive another way, such as
            // the abstract onPassSucceeded and onPassFailed callbacks.
            mService.checkPass(mIdentifier, hashHex);
        }
        catch (RemoteException e)
        {
            Log.e("[Seal Plugin]", "could not check pass");
        }
    }

    /**
     * Asks Seal for the deadline of this plugin.
     * 
     * @return the deadline as reported by Seal, or -1 if not connected or the call failed.
     */
    public long getDeadline()
    {
        if(!isConnected())
        {
            Log.e("[Seal Plugin]", "did not call establishConnection before");
            return -1L;
        }

        // Starts at -1 so that a RemoteException leaves the same value as the not-connected case.
        long deadline = -1L;
        try
        {
            deadline = mService.getDeadline(mIdentifier);
        }
        catch (RemoteException e)
        {
            Log.e("[Seal Plugin]", "could not get deadline");
        }
        return deadline;
    }

    /**
     * Asks Seal for the number of remaining tries of this plugin.
     * 
     * @return the remaining tries as reported by Seal, or -1 if not connected or the call failed.
     */
    public int getRemainingTries()
    {
        if(!isConnected())
        {
            Log.e("[Seal Plugin]", "did not call establishConnection before");
            return -1;
        }

        // Same -1 sentinel as getDeadline, kept when the remote call throws.
        int remainingTries = -1;
        try
        {
            remainingTries = mService.getRemainingTries(mIdentifier);
        }
        catch (RemoteException e)
        {
            Log.e("[Seal Plugin]", "could not get remaining tries");
        }
        return remainingTries;
    }

    /**
     * Asks Seal whether the password is numeric.
     * 
     * @return true if the password is numeric, false if not, not connected or the call failed.
     */
    public boolean isPasswordNumeric()
    {
        if(!isConnected())
        {
            Log.e("[Seal Plugin]", "did not call establishConnection before");
            return false;
        }

        boolean numeric = false;
        try
        {
            numeric = mService.isPasswordNumeric(mIdentifier);
        }
        catch (RemoteException e)
        {
            Log.e("[Seal Plugin]", "could not get is password numeric");
        }
        return numeric;
    }

    /**
     * You can use this method to get a password hint.
     * 
     * @return the hint as reported by Seal, or an empty String if not connected or the call
     *         failed.
     */
    public String getHint()
    {
        if(!isConnected())
        {
            Log.e("[Seal Plugin]", "did not call establishConnection before");
            return "";
        }

        // Empty string rather than null, so callers can display the result directly when the link
        // fails.
        String hint = "";
        try
        {
            hint = mService.getHint(mIdentifier);
        }
        catch (RemoteException e)
        {
            Log.e("[Seal Plugin]", "could not get hint");
        }
        return hint;
    }

    /**
     * Asks Seal whether the protected application is Seal itself.
     * 
     * @return true as reported by Seal, false if not, not connected or the call failed.
     */
    public boolean isSealApp()
    {
        if(!isConnected())
        {
            Log.e("[Seal Plugin]", "did not call establishConnection before");
            return false;
        }

        boolean sealApp = false;
        try
        {
            sealApp = mService.isSealApp(mIdentifier);
        }
        catch (RemoteException e)
        {
            Log.e("[Seal Plugin]", "could not is seal app");
        }
        return sealApp;
    }

    /**
     * Lets Seal check the secret answer the user entered.
     * 
     * @param secretAnswerPlainText
     *            the entered secret answer (plain text)
     * @return true, if the secret answer check was successful, otherwise false
     */
    public boolean checkSecretAnswer(String secretAnswerPlainText)
    {
        if(!isConnected())
        {
            Log.e("[Seal Plugin]", "did not call establishConnection before");
            return false;
        }

        boolean correctAnswer = false;

        /* The answer is passed to the service as hex hash */
        byte[] hash = null;
        try
        {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            // Hashed and hex-encoded exactly like checkPass, so Seal receives both pass and answer
            // as hex SHA-1 digests.
            hash = digester.digest(secretAnswerPlainText.getBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            /* shouldn't happen anyway */
            throw new RuntimeException("exception: no SHA-1 algorithm found");
        }

        String answerHashHex = Utils.toHexString(hash, 0, hash.length);

        try
        {
            // A RemoteException keeps correctAnswer false, which callers cannot tell apart from a
            // wrong answer.
            correctAnswer = mService.checkSecretAnswer(mIdentifier, answerHashHex);
        }
        catch (RemoteException e)
        {
            Log.e("[Seal Plugin]", "checkSecretAnswer failed");
        }
        return correctAnswer;
    }

    /**
     * Implemented by all of the plugins. Called whenever a password control was successful.
     */
    public abstract void onPassSucceeded();

    /**
     * Implemented by all of the plugins. Called whenever a password control has failed.
     * 
     * @param remainingTries
     *            the number of further tries
     * @param deadline
     *            the deadline until which the user has to wait
     */
    public abstract void onPassFailed(int remainingTries, long deadline);

    /**
     * Called whenever the state of the controlled application has changed, so the plugin can
     * update itself.
     */
    public abstract void onAppUpdate(Drawable icon, String appName, boolean firstTry,
                                     int remainingTries, long deadline, boolean disableControl);

    /**
     * Returns null until establishConnection has accepted a non-null context.
     */
    protected Context getContext()
    {
        return mContext;
    }

    private boolean isConnected()
    {
        // Both checks are needed: a proxy can remain non-null after Seal's process dies, and then
        // its binder reports not alive.
        return mService != null && mService.asBinder().isBinderAlive();
    }
}
