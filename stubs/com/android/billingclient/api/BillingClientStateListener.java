// Stand-in for Google Play Billing (not served by any registry here); see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    /**
     * The connection is set up, or could not be (code other than 0).
     */
    void a(BillingResult result);

    /**
     * The connection to the billing service was lost.
     */
    void b();
}
