/*
 * Stand-in for the market's in-app billing service, a host that can't be had here. It answers
 * every request and sells nothing: billing is supported, a purchase request is answered with a
 * pending intent for the market's checkout screen, which is the market's and not rebuilt here, and
 * a restore finds no purchase. No purchase-state data ever follows, so the app stays lite; only a
 * test's own call may hand the app purchase data.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MarketBillingService extends IMarketBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context mContext;

	public MarketBillingService(Context context) {
		mContext = context;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		// The market's service also returns a REQUEST_ID for purchase and restore requests; this
		// stub sets only a response code and a checkout intent.
		Bundle response = new Bundle();
		if ("CHECK_BILLING_SUPPORTED".equals(method) || "RESTORE_TRANSACTIONS".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
		} else if ("REQUEST_PURCHASE".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
			Intent checkout = new Intent("com.android.vending.billing.CHECKOUT").setPackage("com.android.vending")
					.putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(mContext, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}
}
