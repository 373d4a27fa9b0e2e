// Stand-in for Google Play Billing (com.android.billingclient.api.AcknowledgePurchaseParams): the
// token of the purchase to acknowledge. The stand-in store has no purchases, so every token is
// answered ITEM_NOT_OWNED.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
