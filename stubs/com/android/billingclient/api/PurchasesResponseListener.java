/* Stand-in for Google Play Billing (com.android.billingclient), which needs the Play Store app. */
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
