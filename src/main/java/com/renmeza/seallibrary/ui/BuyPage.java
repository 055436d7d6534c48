/*
 * Offers two purchase routes from one screen: an in-app market purchase, which falls back to
 * opening the app's market listing, and a web purchase page chosen by the default locale's
 * language. onCreate binds a BillingService to this activity, registers a purchase observer with
 * ResponseHandler and caches whether billing is supported. The observer is registered again in
 * onStart and unregistered in onStop, and onDestroy unbinds the billing service. When the observer
 * reports a completed purchase, it broadcasts a UI update, shows a toast and closes the activity.
 */
package com.renmeza.seallibrary.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.renmeza.seallibrary.R;
import com.renmeza.seallibrary.billing.BillingConsts;
import com.renmeza.seallibrary.billing.BillingService;
import com.renmeza.seallibrary.billing.PurchaseCheck;
import com.renmeza.seallibrary.billing.PurchaseObserver;
import com.renmeza.seallibrary.billing.ResponseHandler;
import com.renmeza.seallibrary.utils.Configuration;

import java.util.Locale;

/**
 * The BuyPage includes two ways of buying the product: the market
 * and PayPal.
 * 
 * With the market it is also possible to buy it within the app.
 */
public class BuyPage extends Activity implements View.OnClickListener {

	// Items without variations
	private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
			new CatalogEntry("full_version_001", R.string.full_version, Managed.MANAGED),
	};
	/**
	 * The catalog has one entry, so the SKU requested is always that entry's "full_version_001".
	 */
	private String mSku = CATALOG[0].sku;
	
	private Handler mHandler;
	private BuyPagePurchaseObserver mPurchaseObserver;
	private BillingService mBillingService;
	private boolean mBillingSupported;

	// Layout
	private Button mBackButton;
	private ImageView mMarketImage;
	private ImageView mPayPalImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buypage);
		
		mHandler = new Handler();
		mPurchaseObserver = new BuyPagePurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		
		setupWidgets();
		
		// Observe the purchases
		ResponseHandler.register(mPurchaseObserver);
		
		// Checked only once per creation; onClick reads this cached flag and does not ask the
		// billing service again.
		mBillingSupported = mBillingService.checkBillingSupported();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mPurchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mPurchaseObserver);
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBillingService.unbind();
    }
    
	private void setupWidgets(){
		mMarketImage = (ImageView) findViewById(R.id.buypage_market_logo);
		mMarketImage.setOnClickListener(this);
		mPayPalImage = (ImageView) findViewById(R.id.buypage_paypal_logo);
		mPayPalImage.setOnClickListener(this);
		
		mBackButton = (Button) findViewById(R.id.buypage_back);
		mBackButton.setOnClickListener(this);
	}
	
	//OnClickListener
	public void onClick(View view){
		// Views are matched by identity against the fields that setupWidgets filled in, so a click
		// from any other view does nothing.
		if(view == mMarketImage){
			boolean isBuying = false;
			// Buy it from Android Market
			if (mBillingSupported) {
				// A false return, like unsupported billing, leaves isBuying false and leads to the
				// market listing below.
				isBuying = mBillingService.requestPurchase(mSku, null);
			}
			
			// if the Market Billing is not supported or the purchase request failed,
			// the app's market page is opened instead.
			if(!isBuying){
				Intent buyIntent = new Intent(Intent.ACTION_VIEW);
				buyIntent.setData(Uri.parse("market://details?id=com.renmeza.seal"));
				// If no app can handle the market link, the exception is caught and the click
				// simply has no effect.
				try{
					startActivity(buyIntent);
				}catch(ActivityNotFoundException e){
					// No market app installed
				}
			}
		}
		else if(view == mPayPalImage){
			String actualLanguage = Locale.getDefault().getLanguage();
			String url;
			// Only a language code equal to German's selects the German page; every other
			// language, including unknown ones, gets the English page.
			if(actualLanguage.equals(Locale.GERMAN.getLanguage())){
				url = "http://www.vendor-de.example/de/buy.html";
			}else{
				url = "http://www.vendor.example/en/buy.html";
			}
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try{
				startActivity(viewIntent);
			}catch(ActivityNotFoundException e){
				// No browser installed
			}
		}
		else if(view == mBackButton){
			finish();
		}
		
	}
	
	private class BuyPagePurchaseObserver extends PurchaseObserver {

		public BuyPagePurchaseObserver(Handler handler) {
			super(BuyPage.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
	        // When billing is reported as supported, PurchaseCheck is run with this activity so
	        // that existing purchases are checked.
	        if (supported) {
	            PurchaseCheck.checkPurchases(BuyPage.this);
	        }
		}

		@Override
		public void onPurchaseStateChange(
				BillingConsts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			// Only the PURCHASED state triggers anything, and itemId is not compared, so a
			// purchase of any item closes this page.
			if(purchaseState == BillingConsts.PurchaseState.PURCHASED){
				//Full version installed
				//Update UI
				Intent uiEvent = new Intent("com.renmeza.seal.backend.UPDATE_UI_EVENT");
				sendBroadcast(uiEvent);
				//Message
				Toast.makeText(BuyPage.this, 
						R.string.full_version_success, 
						Toast.LENGTH_LONG).show();
				//Close the activity
				finish();
			}
		}

		/**
		 * Nothing is needed here; a successful purchase is handled when onPurchaseStateChange
		 * reports PURCHASED.
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				BillingConsts.ResponseCode responseCode) {
		}
		
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				BillingConsts.ResponseCode responseCode) {
			// Purchases are marked as initialized only on RESULT_OK; any other response code
			// leaves the stored setting as it was.
			if (responseCode == BillingConsts.ResponseCode.RESULT_OK) {
				Configuration.setPurchasesInitialized(BuyPage.this);
			}
		}
		
	}

	/**
	 * Items that can be purchased.
	 */

	private static class CatalogEntry {
		/**
		 * The SKU is the product id passed to requestPurchase; nameId is a string resource id.
		 */
		public String sku;
		public int nameId;
		public Managed managed;

		public CatalogEntry(String sku, int nameId, Managed managed) {
			this.sku = sku;
			this.nameId = nameId;
			this.managed = managed;
		}
	}

	/** Whether a catalog entry is a managed item */
	private enum Managed { MANAGED, UNMANAGED }
}
