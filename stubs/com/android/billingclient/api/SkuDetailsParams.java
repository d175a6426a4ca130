// Stand-in for Google Play Billing (not served by any registry here); see BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {

    final List<String> skus = new ArrayList<>();
    String type;

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {

        private final SkuDetailsParams params = new SkuDetailsParams();

        public void b(List<String> skus) {
            params.skus.addAll(skus);
        }

        public void c(String type) {
            params.type = type;
        }

        public SkuDetailsParams a() {
            return params;
        }
    }
}
