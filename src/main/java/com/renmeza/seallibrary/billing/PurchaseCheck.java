/*
 * Runs a one-time purchase restore: until the Configuration flag is set, it sets the flag only if
 * restoreTransactions succeeds, and always unbinds afterwards.
 */
package com.renmeza.seallibrary.billing;

import android.content.Context;

import com.renmeza.seallibrary.utils.Configuration;

public final class PurchaseCheck {
	public static void checkPurchases(Context c){
		if (!Configuration.getPurchasesInitialized(c)){
			BillingService mBillingService = new BillingService();
			mBillingService.setContext(c);
			if (mBillingService.restoreTransactions()){
				Configuration.setPurchasesInitialized(c);
			}
			mBillingService.unbind();
		}

	}
}
