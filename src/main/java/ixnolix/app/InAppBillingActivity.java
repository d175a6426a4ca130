/*
 * Purchase screen shown when the server reports a default user. onStart posts checkMacRunnable,
 * which runs CheckMacTask every 5000 ms until onStop. Any reply other than "unregistered" returns
 * to AccessActivity; otherwise billing setup starts while setupDone is false. Setup connects a
 * BillingClient and calls queryPurchases, which passes owned purchases to handlePurchase or loads
 * the "ixnolix_paid" product and wires the button to launchPurchaseFlow. PurchaseTask sends a
 * purchase to the checkout endpoint and, on a success reply, consumes it and reopens
 * AccessActivity; a failed consume stores "consumeFailed", which routes AccessActivity back here.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;
import ixnolix.app.common.AppLog;
import ixnolix.app.common.DeviceInfo;
import ixnolix.app.common.HttpHelper;
import ixnolix.app.common.Prefs;

/**
 * @noinspection deprecation
 */
public class InAppBillingActivity extends Activity {

    /**
     * Filled by loadMacAddress and refreshed by every CheckMacTask run; PurchaseTask sends it to
     * checkout.
     */
    private String mac;
    /**
     * Set only in queryPurchases, so until a connection finishes, each "unregistered" reply starts
     * another setup.
     */
    private boolean setupDone = false;
    private BillingClient billingClient;
    private TextView macText;
    private Button activateButton;
    /**
     * The product returned by the query; launchPurchaseFlow needs it, and the button is wired to
     * that method only after it is set.
     */
    private SkuDetails skuDetails;
    private String country;
    private AsyncTask checkMacTask;
    private Tracker tracker;

    private Handler handler = new Handler();
    /**
     * Reposts itself every 5000 ms, so the check keeps running until onStop removes it.
     */
    private Runnable checkMacRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.debug("Runnable checkMacInterval");
            checkMacTask = new CheckMacTask().execute();
            handler.postDelayed(this, 5000);
        }
    };
    private PurchasesUpdatedListener purchaseListener;

    {
        // Instance initializer. a() of 0 with a non-null list hands each purchase to
        // handlePurchase, 1 is only logged, and any other value is shown in a toast.
        purchaseListener = new PurchasesUpdatedListener() {
            @Override
            public void a(BillingResult result, List<Purchase> purchases) {
                if (result.a() == 0 && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else if (result.a() == 1) {
                    AppLog.debug("Purchase cancelled");
                } else {
                    showToast("Billing Error: " + result.a());
                }
            }
        };
    }

    /**
     * @param context Context
     * @return boolean
     */
    private static boolean isBillingServiceAvailable(Context context) {
        boolean available = false;

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentServices(createBillingIntent(), 0);
        if (list != null && list.size() > 0) {
            available = true;
        }
        return available;
    }

    private static Intent createBillingIntent() {
        final String billingServiceName = "com.android.vending.billing.InAppBillingService.BIND";
        Intent intent = new Intent(billingServiceName);
        intent.setPackage("com.android.vending");
        return intent;
    }

    /**
     * Removing "firstRun" makes the reopened AccessActivity fetch user info again instead of
     * skipping to playback.
     */
    private void openAccessActivity() {
        Prefs.remove("firstRun");
        startActivity(new Intent(this, AccessActivity.class));
        finish();
    }

    private void openTrialExpired() {
        showToast("In-app billing service is unavailable");
        startActivity(new Intent(this, TrialExpiredActivity.class));
        finish();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void launchPurchaseFlow() {
        BillingFlowParams.Builder builder = BillingFlowParams.e();
        builder.b(skuDetails);
        BillingFlowParams params = builder.a();
        // Any value other than 0 from a() on the launch result routes to the trial-expired screen.
        int code = billingClient.d(InAppBillingActivity.this, params).a();
        if (code != 0) {
            openTrialExpired();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
        AppLog.debug("onBackPressed " + this.getClass().getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("onCreate " + this.getClass().getSimpleName());
        setContentView(R.layout.iab);
        // Obtain the shared Tracker instance.
        App application = (App) getApplication();
        tracker = application.getTracker();
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this);
        macText = findViewById(R.id.macAddress);
        activateButton = findViewById(R.id.activateButton);
        activateButton.getBackground().setColorFilter(0xFFBB0026, PorterDuff.Mode.MULTIPLY);
        // Runs before onStart, so the address is on screen before the first check.
        loadMacAddress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("onDestroy " + this.getClass().getSimpleName());
        // Removed so the next AccessActivity resume fetches user info again.
        Prefs.remove("firstRun");
        if (null != billingClient) {
            // billingClient is null until startBillingSetup creates it, so the check avoids a call
            // on an activity that never reached setup.
            if (billingClient.c()) {
                billingClient.b();
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        AppLog.debug("onRestart " + this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("onResume " + this.getClass().getSimpleName());
        hideSystemUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("onStart " + this.getClass().getSimpleName());
        tracker.setScreenName("Google IAP");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // post without delay makes the first check run right away; the runnable schedules the
        // later ones.
        handler.post(checkMacRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("onStop " + this.getClass().getSimpleName());
        // A task already started still finishes and may navigate.
        handler.removeCallbacks(checkMacRunnable);
    }

    public void loadMacAddress() {
        JSONObject macInfo = DeviceInfo.get();
        mac = macInfo.optString("mac");
        // The locale's country code is sent along with each purchase to checkout.
        country = getResources().getConfiguration().locale.getCountry();
        macText.setText(mac);
    }

    // Hide all UI Elements
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Start billing setup asynchronously.
    public void startBillingSetup() {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(createBillingIntent(), 0); // "services" will have the list of services that match the intent.
        // Without the store's billing service the user goes straight to the trial-expired screen.
        if (!isBillingServiceAvailable(this)) {
            openTrialExpired();
        } else {
            BillingClient.Builder builder = BillingClient.e(this);
            builder.c(purchaseListener);
            builder.b();
            billingClient = builder.a();
            billingClient.h(new BillingClientStateListener() {
                @Override
                public void a(BillingResult result) {
                    if (result.a() == 0) {
                        AppLog.debug("onBillingSetupFinished");
                        queryPurchases();
                    }
                }
                @Override
                public void b() {
                    // Losing the connection ends this screen by routing to the trial-expired
                    // screen.
                    AppLog.debug("onBillingServiceDisconnected");
                    openTrialExpired();
                }
            });
        }
    }

    // Handle owned purchases, otherwise load the product details
    public void queryPurchases() {
        // Set first, so polling replies arriving during the query do not start setup again.
        setupDone = true;
        Purchase.PurchasesResult response = billingClient.f("inapp");
        // A nonzero c(), a null list or an empty list all lead to the product query; only a
        // non-empty list of owned purchases skips it.
        if (response.c() != 0 || response.b() == null || response.b().size() <= 0) {
            List<String> skuList = new ArrayList<>();
            skuList.add("ixnolix_paid");
            SkuDetailsParams.Builder builder = SkuDetailsParams.c();
            builder.b(skuList);
            builder.c("inapp");
            billingClient.g(builder.a(), new SkuDetailsResponseListener() {
                @Override
                public void a(BillingResult result, List<SkuDetails> skuResponse) {
                    // A failed query or no products routes to the trial-expired screen.
                    if (result.a() != 0
                            || skuResponse == null
                            || skuResponse.size() <= 0
                            ) {
                        AppLog.debug("No SKUs found from query");
                        openTrialExpired();
                    } else {
                        // Each product rewires the same button, so the last entry in the list is
                        // the one offered.
                        for (int i = 0; i < skuResponse.size(); i++) {
                            skuDetails = skuResponse.get(i);
                            activateButton.setText("Activate " + skuDetails.b());
                            activateButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    launchPurchaseFlow();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Owned purchases go through the same path as new ones, so an unconsumed earlier
            // purchase is sent to checkout again.
            for (Purchase purchase : response.b()) {
                handlePurchase(purchase);
            }
        }
    }

    // Handle a Purchase
    public void handlePurchase(Purchase purchase) {
        // A c() of 1 is sent to checkout and 2 swaps the button for a restart into AccessActivity;
        // other values are ignored.
        if (purchase.c() == 1) {
            new PurchaseTask().execute(purchase);
        } else if (purchase.c() == 2) {
            showToast("Please return after completing purchase!");
            activateButton.setText("Restart");
            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAccessActivity();
                }
            });
        }
    }

    /**
     * Returns both the server reply and the purchase so onPostExecute, on the main thread, can
     * consume that purchase.
     */
    private class PurchaseTask extends AsyncTask<Purchase, Integer, Map<String, Object>> {

        @Override
        protected Map<String, Object> doInBackground(Purchase... purchases) {
            AppLog.debug("processTask doInBackground");
            Purchase purchase = purchases[0];
            JSONObject params = new JSONObject();
            try {
                params.put("purchaseTime", purchase.d());
                params.put("productId", purchase.g());
                params.put("orderId", purchase.a());
                params.put("purchaseToken", purchase.e());
                params.put("gpToken", Prefs.get("gpToken"));
                params.put("mac", mac);
                params.put("country", country);
                params.put("build", 248);
            } catch (JSONException e) {
                AppLog.error(e);
            }
            // The reply is trimmed so the substring checks below are not affected by surrounding
            // whitespace.
            String response = HttpHelper.post("https://tvplayer.example/billing/android/checkout.php", params).trim();
            Map<String, Object> result = new HashMap<>();
            result.put("response", response);
            result.put("purchase", purchase);
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);
            String response = (String) result.get("response");
            final Purchase purchase = (Purchase) result.get("purchase");
            // Case is ignored. "Success" leads to the consume, "Success, restarting" does nothing,
            // and any reply without "restarting" is shown as a toast.
            if (response.toLowerCase().contains("success") && !response.toLowerCase().contains("restarting")) {
                // Consume the purchase
                ConsumeParams.Builder builder = ConsumeParams.b();
                builder.b(purchase.e());
                ConsumeParams consumeParams = builder.a();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void a(BillingResult result, String token) {
                        if (result.a() == 0) {
                            AppLog.debug("Item consumed!");
                            // Marking the device active and clearing the failure flag lets
                            // AccessActivity route normally on reload.
                            Prefs.put("deviceStatus", "active");
                            Prefs.remove("consumeFailed");
                        } else {
                            AppLog.debug("Consume failed!");
                            // Stored so AccessActivity sends the user back to this screen on its
                            // next resume.
                            Prefs.put("consumeFailed", "1");
                        }
                        // Reload AccessActivity
                        openAccessActivity();
                    }
                };
                billingClient.a(consumeParams, listener);
            } else if (!response.toLowerCase().contains("restarting")) {
                showToast(response);
            }
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("processTask onPreExecute");
        }
    }

    // run on background thread so that the UI doesn't block
    private class CheckMacTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... arg0) {
            AppLog.debug("checkMacTask doInBackground");
            JSONObject macInfo = DeviceInfo.get();
            mac = macInfo.optString("mac");
            String user = Prefs.get("myUzer");
            JSONObject params = new JSONObject();
            try {
                params.put("mac", mac);
                params.put("user", user);
                params.put("secret", Prefs.get("secret"));
                params.put("build", 248);
            } catch (JSONException e) {
                AppLog.error(e);
            }
            String response = HttpHelper.post("https://tvplayer.example/billing/android/check_mac.php", params).trim();
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            AppLog.debug("checkMacTask onPostExecute!");
            // Only the exact text "unregistered" keeps the user here; every other reply, including
            // an empty one, reopens AccessActivity.
            if (!response.equals("unregistered")) {
                openAccessActivity();
            } else {
                if (false == setupDone) startBillingSetup();
            }
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("checkMacTask onPreExecute");
        }
    }

}
