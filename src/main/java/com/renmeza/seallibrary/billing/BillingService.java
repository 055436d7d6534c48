/*
 * All instances share one static binder and one static queue. A request runs at once while the
 * binder is set; otherwise it is queued, a bind is started, and onServiceConnected drains the
 * queue oldest first. A RemoteException at any point drops the binder, so the next request binds
 * again. mContext must be set, by setContext or by onStartCommand, before any request or unbind.
 */
package com.renmeza.seallibrary.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Talks to the market's billing service: binds to it, sends the billing requests once it is
 * bound and hands the answers to the ResponseHandler. Started with the market's
 * PURCHASE_STATE_CHANGED data, it verifies the purchases and stores them.
 */
public class BillingService extends Service implements ServiceConnection {

	/**
	 * Static, so a request made through any instance can use a binding made by another; null means
	 * not bound, or the binding was lost.
	 */
	private static IMarketBillingService mService;
	/**
	 * Requests waiting for the connection; filled by runRequest and emptied by onServiceConnected.
	 */
	private static final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	private Context mContext;

	/**
	 * A request to the market's billing service, sent as soon as it is bound.
	 */
	abstract class BillingRequest {

		/**
		 * @return true if the request was sent or waits for the binding.
		 */
		boolean runRequest() {
			// A RemoteException drops the binder and falls through to binding, so the request is
			// queued and retried once the service connects again.
			if (mService != null) {
				try {
					run();
					return true;
				} catch (RemoteException e) {
					mService = null;
				}
			}
			// bindService returning true only means a connection is pending, and the request runs
			// later in onServiceConnected; false here means bindService refused or threw a
			// SecurityException.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(BillingConsts.BILLING_REQUEST_METHOD, method);
			request.putInt(BillingConsts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(BillingConsts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		BillingConsts.ResponseCode send(Bundle request) throws RemoteException {
			return responseCode(mService.sendBillingRequest(request));
		}

		/**
		 * A response without RESPONSE_CODE counts as RESULT_ERROR, as does an unknown code.
		 */
		BillingConsts.ResponseCode responseCode(Bundle response) {
			return BillingConsts.ResponseCode.valueOf(response.getInt(BillingConsts.BILLING_RESPONSE_RESPONSE_CODE,
					BillingConsts.ResponseCode.RESULT_ERROR.ordinal()));
		}

		abstract void run() throws RemoteException;
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		void run() throws RemoteException {
			BillingConsts.ResponseCode responseCode = send(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			ResponseHandler.checkBillingSupportedResponse(responseCode == BillingConsts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(BillingConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(BillingConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			// Calls mService directly rather than send(), because the purchase PendingIntent must
			// also be read from the response.
			Bundle response = mService.sendBillingRequest(request);
			BillingConsts.ResponseCode responseCode = responseCode(response);
			if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
				// The market's checkout is started from the visible buy page
				ResponseHandler.buyPageIntentResponse(
						(PendingIntent) response.getParcelable(BillingConsts.BILLING_RESPONSE_PURCHASE_INTENT), new Intent());
			}
			// The response code is reported whether or not it was RESULT_OK, after any
			// PendingIntent was handed on.
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		@Override
		void run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(BillingConsts.BILLING_REQUEST_NONCE, Security.generateNonce());
			ResponseHandler.responseCodeReceived(this, send(request));
		}
	}

	public BillingService() {
		super();
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system-started instance is its own context, replacing any context given to
		// setContext.
		mContext = this;
		if (intent != null && BillingConsts.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
			purchaseStateChanged(intent.getStringExtra(BillingConsts.INAPP_SIGNED_DATA),
					intent.getStringExtra(BillingConsts.INAPP_SIGNATURE));
		}
		// Stops only if no newer start has arrived, and START_NOT_STICKY keeps the system from
		// restarting the service without a new intent.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Verifies the market's signed purchase data and stores what it proves.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
		if (purchases == null) {
			return;
		}
		for (Security.VerifiedPurchase purchase : purchases) {
			ResponseHandler.purchaseResponse(mContext, purchase.purchaseState, purchase.productId,
					purchase.purchaseTime, purchase.developerPayload);
		}
	}

	private boolean bindToMarketBillingService() {
		try {
			// setPackage limits the bind to the market's own package, so no other app can answer
			// the billing action.
			return mContext.bindService(new Intent(BillingConsts.MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending"), this,
					Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e("[Seal]", "BillingService - security exception", e);
			return false;
		}
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when this context holds no binding;
			// that case is ignored.
			mContext.unbindService(this);
		} catch (IllegalArgumentException e) {
			// Was not bound
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// If the binder can't be turned into the interface, queued requests are discarded rather
		// than kept.
		if (mService == null) {
			mPendingRequests.clear();
			return;
		}
		while (!mPendingRequests.isEmpty()) {
			BillingRequest request = mPendingRequests.removeFirst();
			try {
				// A failed request has already been removed; the requests behind it stay queued
				// for the next connection.
				request.run();
			} catch (RemoteException e) {
				mService = null;
				return;
			}
		}
	}

	/**
	 * Only clears the binder; queued requests stay, and the next runRequest binds again.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
}
