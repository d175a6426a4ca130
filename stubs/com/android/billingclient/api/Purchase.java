// Stand-in for Google Play Billing (not served by any registry here); see BillingClient.
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

/**
 * A purchase the store holds: state 1 purchased, 2 pending.
 */
public class Purchase {

    private static int orders;

    private final String orderId;
    private final String sku;
    private final String token = UUID.randomUUID().toString();
    private final int state;
    private final long time = System.currentTimeMillis();

    /**
     * Order IDs count up from 1 in creation order and tokens are random UUIDs, while Play Billing
     * takes both from Play's purchase data.
     */
    Purchase(String sku, int state) {
        synchronized (Purchase.class) {
            orderId = "GPA.0000-" + (++orders);
        }
        this.sku = sku;
        this.state = state;
    }

    public String a() {
        return orderId;
    }

    public int c() {
        return state;
    }

    public long d() {
        return time;
    }

    public String e() {
        return token;
    }

    public String g() {
        return sku;
    }

    public static class PurchasesResult {

        private final int code;
        private final List<Purchase> purchases;

        PurchasesResult(int code, List<Purchase> purchases) {
            this.code = code;
            this.purchases = purchases;
        }

        public List<Purchase> b() {
            return purchases;
        }

        public int c() {
            return code;
        }
    }
}
