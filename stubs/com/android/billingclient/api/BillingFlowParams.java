// Stand-in for Google Play Billing (not served by any registry here); see BillingClient.
package com.android.billingclient.api;

public class BillingFlowParams {

    SkuDetails skuDetails;

    public static Builder e() {
        return new Builder();
    }

    public static class Builder {

        private final BillingFlowParams params = new BillingFlowParams();

        public void b(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
        }

        public BillingFlowParams a() {
            return params;
        }
    }
}
