/*
 * Stand-in for the market's in-app billing service, a host that can't be had here. It answers
 * every request and sells nothing: billing is supported, a purchase ends cancelled (unpaid) and a
 * restore finds no purchase. Only a test's own call to reportPurchase hands the app purchase data,
 * which carries no market signature.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MarketBillingService extends IMarketBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		if ("CHECK_BILLING_SUPPORTED".equals(method) || "RESTORE_TRANSACTIONS".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
		} else if ("REQUEST_PURCHASE".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}

	/**
	 * For tests only: sends the app the market's purchase-state data, as the market does after a purchase.
	 */
	public static void reportPurchase(Context context, String signedData, String signature) {
		Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		intent.setClassName(context, "com.renmeza.seallibrary.billing.BillingService");
		intent.putExtra("inapp_signed_data", signedData);
		intent.putExtra("inapp_signature", signature);
		context.startService(intent);
	}
}
