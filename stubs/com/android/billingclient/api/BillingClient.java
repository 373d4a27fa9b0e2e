// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient): a store where
// nothing is on sale and nothing was bought. Setup succeeds, there are no purchases and no SKU
// details, and a purchase flow cannot start (BILLING_UNAVAILABLE). Callbacks run on the main
// thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(0))); // OK
    }

    // Callbacks not yet delivered are dropped.
    public void endConnection() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(0), new ArrayList<>()); // OK
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(0), new ArrayList<>())); // OK
    }

    // Nothing can be bought, so the purchases listener is never called.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(3); // BILLING_UNAVAILABLE
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(8))); // ITEM_NOT_OWNED
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        // No purchase ever completes here, so the listener is never called.
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
