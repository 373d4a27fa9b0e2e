// Stand-in for Google Play Billing (com.android.billingclient.api.SkuDetails): an item on sale. The
// stand-in store sells nothing, so no SkuDetails is ever made; the class gives the app's reads a
// type.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final String subscriptionPeriod;

    SkuDetails(String sku, String price, String subscriptionPeriod) {
        this.sku = sku;
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
