/*
 * Base class for objects that receive in-app billing results. Subclasses implement the four
 * abstract callbacks. Two package-private helpers let code in the billing package open the buy
 * page through the held Activity and deliver purchase-state changes through the held Handler.
 * postPurchaseStateChange only queues work, so onPurchaseStateChange runs later on the thread that
 * owns that Handler's looper, not on the caller's thread.
 */
package com.renmeza.seallibrary.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Implement this class to receive callbacks from {@link BillingService}.
 */
public abstract class PurchaseObserver {
    /**
     * Used only to start the buy page's intent sender, so it has to be able to start activities
     * whenever a purchase begins.
     */
    private final Activity mActivity;
    /**
     * Decides which thread runs onPurchaseStateChange, since every state change is posted to it
     * rather than called directly.
     */
    private final Handler mHandler;
    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * This is the callback that is invoked when Android Market reports the application's
     * in-app billing support.
     * @param supported true if in-app billing is supported or false if not
     */
    public abstract void onBillingSupported(boolean supported);

    /**
     * This is the callback that is invoked when a purchase state changes.
     * @param purchaseState <code>purchased</code>, <code>canceled</code>, or
     *     <code>refunded</code>
     * @param itemId a string that identifies a product for a given application
     * @param quantity the quantity of items if a purchase was made, 0 otherwise
     * @param purchaseTime the time the product was purchased, in milliseconds
     *     since the epoch (Jan 1, 1970), 0 otherwise
     * @param developerPayload the developer provided "payload" associated with
     *     the order, return null if it is not provided
     */
    public abstract void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String itemId,
                                                      int quantity, long purchaseTime, String developerPayload);

    /**
     * This is the callback that is invoked on an in-app billing request.
     * @param request the request that succeeded or failed
     * @param responseCode the response code for the in-app billing request
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                                                          BillingConsts.ResponseCode responseCode);

    /**
     * This is the callback that is invoked on an in-app billing restore transactions
     * request.
     * @param request the request that succeeded or failed
     * @param responseCode the response code for the in-app billing request
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                                                              BillingConsts.ResponseCode responseCode);

    /**
     * Starts the buy page activity from the given pending intent.
     * @param purchaseIntent Pending Intent to start the buy page activity
     * @param intent the purchase intent
     */

    void startBuyPageActivity(PendingIntent purchaseIntent, Intent intent) {
        // Flags mask, flag values and extra flags are all 0, so the fill-in intent changes no
        // launch flags. A failed send is only logged, so callers get no sign that the buy page did
        // not open.
        try{
        	mActivity.startIntentSender(purchaseIntent.getIntentSender(),
        			intent, 0 /* flagsMask */, 0 /* flagsValue */,
        			0 /* extraFlags */);
        } catch (IntentSender.SendIntentException e) {
        	Log.e("[Seal]", "PurchaseObserver - error starting activity", e);
        }
    }

    /**
     * Posts the onPurchaseStateChange callback to the handler.
     * @param purchaseState the state of the purchase request
     * @param itemId the ItemId
     * @param quantity the quantity
     * @param purchaseTime the time of the item purchased
     * @param developerPayload the developer payload
     */
	void postPurchaseStateChange(final BillingConsts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
	    // The parameters are final so this anonymous Runnable can capture them. Each post produces
	    // exactly one callback, after the caller has already returned.
	    mHandler.post(new Runnable() {
	        public void run() {
	        	onPurchaseStateChange(purchaseState,  itemId, quantity, purchaseTime, developerPayload);
	        }
	    });
	}
}
