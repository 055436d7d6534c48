/*
 * Holds at most one observer in a static field. Every callback is delivered under the class lock,
 * so register and unregister can't run in the middle of one; with no observer the callbacks are
 * dropped.
 */
package com.renmeza.seallibrary.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the answers of the billing service to the registered PurchaseObserver (the visible buy page).
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		// Replaces any observer already registered.
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears the observer whatever argument is passed, even if a different one is registered.
		sPurchaseObserver = null;
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	static synchronized void buyPageIntentResponse(PendingIntent purchaseIntent, Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(purchaseIntent, intent);
		}
	}

	/**
	 * The two responseCodeReceived overloads are chosen by the static type of the request at the
	 * call site.
	 */
	static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
			BillingConsts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			BillingConsts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}

	/**
	 * Stores a verified purchase and tells the observer.
	 */
	static void purchaseResponse(Context context, BillingConsts.PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		// The database is written even when no observer is registered, and outside the lock, so
		// the purchase is stored before anyone is told.
		PurchaseDatabase purchaseDatabase = new PurchaseDatabase(context);
		purchaseDatabase.updatePurchase(productId, purchaseState, purchaseTime);
		purchaseDatabase.close();

		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				// The quantity is always passed as 1.
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
			}
		}
	}
}
