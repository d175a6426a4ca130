// Stand-in for Google Play Billing (not served by any registry here), with the short member names
// the app calls. The Play Store of this device answers unpaid: it offers no product and holds no
// purchase until a test's own call (offer, own, answerFlow) adds one. A client connects by binding
// the Play billing service, so losing that binding is a lost connection.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BillingClient {

    private static final Map<String, SkuDetails> offered = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final LinkedList<Integer> flowCodes = new LinkedList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private ServiceConnection connection;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder e(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public void c(PurchasesUpdatedListener purchasesListener) {
            listener = purchasesListener;
        }

        /**
         * Enables pending purchases, which this store always hands on.
         */
        public void b() {
        }

        /**
         * Builds even when b was never called or no listener was given, whereas Play Billing's
         * builder throws in both cases.
         */
        public BillingClient a() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Starts the connection to the Play billing service.
     */
    public void h(final BillingClientStateListener state) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ready = true;
                state.a(new BillingResult(0));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                ready = false;
                state.b();
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            state.a(new BillingResult(3));
        }
    }

    public boolean c() {
        return ready;
    }

    /**
     * Ends the connection.
     */
    public void b() {
        ready = false;
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }

    /**
     * The purchases the store holds.
     */
    public Purchase.PurchasesResult f(String type) {
        if (!ready) {
            return new Purchase.PurchasesResult(-1, null);
        }
        // The type is ignored here, so purchases of every type come back, while Play Billing
        // returns only those of the asked type.
        synchronized (owned) {
            return new Purchase.PurchasesResult(0, new ArrayList<>(owned));
        }
    }

    /**
     * The asked-for products that the store offers.
     */
    public void g(SkuDetailsParams params, SkuDetailsResponseListener details) {
        if (!ready) {
            details.a(new BillingResult(-1), null);
            return;
        }
        // The params' type is never read, and the answer comes at once on the calling thread,
        // while Play Billing queries by type and answers asynchronously.
        List<SkuDetails> found = new ArrayList<>();
        synchronized (owned) {
            for (String sku : params.skus) {
                if (offered.containsKey(sku)) {
                    found.add(offered.get(sku));
                }
            }
        }
        details.a(new BillingResult(0), found);
    }

    /**
     * Launches the purchase flow of an offered product. It ends later on the main thread in the
     * next answer a test queued, or else as cancelled (1). Answer 0 is a bought item, which the
     * store then holds.
     */
    public BillingResult d(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(-1);
        }
        final String sku = params.skuDetails == null ? null : params.skuDetails.sku;
        synchronized (owned) {
            if (!offered.containsKey(sku)) {
                return new BillingResult(4);
            }
        }
        // The activity is never used and no purchase screen appears; the outcome is the next
        // queued code, unlike Play Billing, where the user's choice in its own screen decides it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Integer code;
                synchronized (owned) {
                    code = flowCodes.poll();
                }
                if (code == null) {
                    listener.a(new BillingResult(1), null);
                } else if (code == 0) {
                    listener.a(new BillingResult(0), Collections.singletonList(own(sku, 1)));
                } else {
                    listener.a(new BillingResult(code), null);
                }
            }
        });
        return new BillingResult(0);
    }

    /**
     * Consumes a purchased item the store holds; anything else is not owned (8).
     */
    public void a(ConsumeParams params, ConsumeResponseListener consumed) {
        if (!ready) {
            consumed.a(new BillingResult(-1), params.purchaseToken);
            return;
        }
        boolean held;
        synchronized (owned) {
            held = holds(params.purchaseToken, null);
            owned.removeIf(purchase -> purchase.e().equals(params.purchaseToken));
        }
        consumed.a(new BillingResult(held ? 0 : 8), params.purchaseToken);
    }

    /**
     * Whether the store holds this token as a purchased item (of this product, unless null).
     */
    public static boolean holds(String token, String sku) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.e().equals(token) && purchase.c() == 1 && (sku == null || purchase.g().equals(sku))) {
                    return true;
                }
            }
            return false;
        }
    }

    // A test's own calls: what the store offers and holds (a bought item enters it through own).

    public static void offer(String sku, String price) {
        synchronized (owned) {
            offered.put(sku, new SkuDetails(sku, price));
        }
    }

    public static Purchase own(String sku, int state) {
        Purchase purchase = new Purchase(sku, state);
        synchronized (owned) {
            owned.add(purchase);
        }
        return purchase;
    }

    public static void answerFlow(int code) {
        synchronized (owned) {
            flowCodes.add(code);
        }
    }

    public static void reset() {
        synchronized (owned) {
            offered.clear();
            owned.clear();
            flowCodes.clear();
        }
    }
}
