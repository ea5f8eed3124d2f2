/*
 * Stand-in for Google Play Billing (com.android.billingclient), which needs the Play Store app.
 * It answers as a store account that pays for nothing: a billing flow ends USER_CANCELED unless
 * a test has called makeNextPurchaseSucceed for that SKU, and then it ends PURCHASED once. Owned
 * purchases are kept (for every client in the process) until consumed. Without a connected
 * network the store answers SERVICE_UNAVAILABLE. Answers arrive on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    private static final Set<String> paidSkus = new HashSet<>();
    private static final List<Purchase> owned = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Test-only: the next billing flow for this SKU ends with a purchase. */
    public static synchronized void makeNextPurchaseSucceed(String sku) {
        paidSkus.add(sku);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Only onBillingSetupFinished is ever called here, whereas the library also calls
     * onBillingServiceDisconnected when its connection to Play is lost.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(storeAnswer()));
    }

    /**
     * params.type is ignored and every listed SKU comes back as details, whereas the library
     * returns only products that exist for that type.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult result = storeAnswer();
        List<SkuDetails> details = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (String sku : params.skus) {
                details.add(new SkuDetails(sku));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result, details));
    }

    /**
     * The activity is ignored and no purchase screen appears, whereas the library shows Google
     * Play's purchase dialog.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launched = storeAnswer();
        if (launched.getResponseCode() != BillingResponseCode.OK) {
            return launched;
        }
        String sku = params.skuDetails.getSku();
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (paidSkus.remove(sku)) {
                purchases.add(newPurchase(sku));
                owned.addAll(purchases);
            }
        }
        BillingResult end = purchases.isEmpty() ? new BillingResult(BillingResponseCode.USER_CANCELED, "") : launched;
        main.post(() -> listener.onPurchasesUpdated(end, purchases.isEmpty() ? null : purchases));
        return launched;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        BillingResult result = storeAnswer();
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (result.getResponseCode() == BillingResponseCode.OK && SkuType.INAPP.equals(skuType)) {
                purchases.addAll(owned);
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        queryPurchasesAsync(params.productType, responseListener);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = storeAnswer();
        boolean consumed = false;
        synchronized (BillingClient.class) {
            if (result.getResponseCode() == BillingResponseCode.OK) {
                consumed = owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
            }
        }
        BillingResult answer = consumed || result.getResponseCode() != BillingResponseCode.OK ? result
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        main.post(() -> responseListener.onConsumeResponse(answer, params.purchaseToken));
    }

    /** OK, unless the device has no connected network. */
    private BillingResult storeAnswer() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "No network");
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private Purchase newPurchase(String sku) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString());
            String data = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            // The signature is a plain SHA-256 of the JSON rather than Google's RSA signature, so
            // it will not verify against the app's licence key.
            return new Purchase(data, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No checks are made here, whereas the library's build throws when no listener was set or
         * pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }
}
