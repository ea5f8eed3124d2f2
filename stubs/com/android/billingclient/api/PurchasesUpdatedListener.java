/* Stand-in for Google Play Billing (com.android.billingclient), which needs the Play Store app. */
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
