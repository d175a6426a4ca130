// Stand-in for Google Play Billing (not served by any registry here); see BillingClient.
package com.android.billingclient.api;

public class ConsumeParams {

    String purchaseToken;

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {

        private final ConsumeParams params = new ConsumeParams();

        public void b(String purchaseToken) {
            params.purchaseToken = purchaseToken;
        }

        /**
         * Builds with no token set, where Play Billing throws instead.
         */
        public ConsumeParams a() {
            return params;
        }
    }
}
