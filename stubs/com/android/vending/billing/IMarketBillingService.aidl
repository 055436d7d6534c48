// Stand-in: the interface of the market's in-app billing service, which this machine can't have.
package com.android.vending.billing;

interface IMarketBillingService {
	Bundle sendBillingRequest(in Bundle bundle);
}
