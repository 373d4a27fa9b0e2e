// Stand-in for Google Play Billing (com.android.billingclient.api.BillingFlowParams): the item of a
// purchase flow. The stand-in store cannot start one, so it changes no answer.
package com.android.billingclient.api;

public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
