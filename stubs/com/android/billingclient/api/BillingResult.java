// Stand-in for Google Play Billing (not served by any registry here); see BillingClient.
package com.android.billingclient.api;

/**
 * The answer of a billing call: 0 OK, 1 cancelled by the user, 4 item unavailable, 8 item not
 * owned, -1 service disconnected, 3 billing unavailable.
 */
public class BillingResult {

    private final int code;

    BillingResult(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
