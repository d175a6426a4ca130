/*
 * Exercises InAppBillingActivity against the BillingClient and Backend used in tests: its periodic
 * status check, the failures that end on the trial screen, a purchase flow, and purchases already
 * owned. Several cases step the main looper and the background queue by hand, so that a store
 * change lands between two specific tasks.
 */
package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import backend.Backend;
import com.android.billingclient.api.BillingClient;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ixnolix.app.common.App;
import ixnolix.app.common.Prefs;

public class InAppBillingActivityTest extends AppTest {

    private static final String PRODUCT = "ixnolix_paid";

    /**
     * Makes the billing bind intent resolve to a service; without it the activity reports billing
     * as unavailable, as the next test shows.
     */
    private void addBillingService() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private InAppBillingActivity open() {
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        settle();
        return activity;
    }

    private void waitSeconds(int seconds) {
        // Moving the looper clock runs posts delayed by up to that many seconds, such as the 5 s
        // status check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    private static String button(InAppBillingActivity activity) {
        return ((Button) activity.findViewById(R.id.activateButton)).getText().toString();
    }

    @Test
    public void checksRegistrationWhileStarted() throws Exception {
        addBillingService();
        BillingClient.offer(PRODUCT, "$1");
        ActivityController<InAppBillingActivity> controller = Robolectric.buildActivity(InAppBillingActivity.class).setup();
        InAppBillingActivity activity = controller.get();
        // The screen shows the same MAC that AppTest reads.
        assertEquals(mac, ((TextView) activity.findViewById(R.id.macAddress)).getText().toString());
        // The shared Tracker is expected to carry this screen name under the "&cd" parameter.
        assertEquals("Google IAP", ((App) app).getTracker().get("&cd"));
        // "unregistered": billing setup offers the product.
        settle();
        assertEquals("Activate $1", button(activity));
        // Asked again every 5 s; setup runs once.
        waitSeconds(5);
        // There is still one bound connection after a poll, so the billing setup did not run
        // again.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNull(next(activity));
        Backend.setAccount(mac, new JSONObject().put("status", "active"));
        Prefs.put("firstRun", "on");
        waitSeconds(5);
        // An active status on the next poll sends the device back to AccessActivity and finishes
        // this screen, clearing "firstRun".
        assertEquals(AccessActivity.class, next(activity));
        assertTrue(activity.isFinishing());
        assertFalse(Prefs.has("firstRun"));
        // Stopped, it asks no more.
        controller.pause().stop();
        // Two poll periods pass while the screen is stopped, and no screen is started.
        waitSeconds(10);
        assertNull(next(activity));
    }

    @Test
    public void endsOnTrialScreenWithoutBilling() {
        InAppBillingActivity activity = open();
        // With no resolvable billing service there is a toast and the trial screen.
        assertEquals("In-app billing service is unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals(TrialExpiredActivity.class, next(activity));
        // The store offers no product.
        addBillingService();
        assertEquals(TrialExpiredActivity.class, next(open()));
        // The connection is lost.
        BillingClient.offer(PRODUCT, "$1");
        activity = open();
        List<android.content.ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        // The last connection in the list is the one this activity bound.
        connections.get(connections.size() - 1).onServiceDisconnected(null);
        assertEquals(TrialExpiredActivity.class, next(activity));
        // The product is withdrawn before the click: the launch fails.
        activity = open();
        BillingClient.reset();
        activity.findViewById(R.id.activateButton).performClick();
        assertEquals(TrialExpiredActivity.class, next(activity));
    }

    @Test
    public void buysAndActivates() {
        addBillingService();
        BillingClient.offer(PRODUCT, "$1");
        // Started from AccessActivity so the billing screen gets the very intent, extras included,
        // that the app would send.
        AccessActivity access = Robolectric.buildActivity(AccessActivity.class).setup().get();
        settle();
        Intent billing = shadowOf(access).getNextStartedActivity();
        InAppBillingActivity activity = Robolectric.buildActivity(InAppBillingActivity.class, billing).setup().get();
        settle();
        // A cancelled flow is only logged; another code is a toast.
        activity.findViewById(R.id.activateButton).performClick();
        settle();
        assertNull(ShadowToast.getLatestToast());
        BillingClient.answerFlow(6);
        activity.findViewById(R.id.activateButton).performClick();
        settle();
        assertEquals("Billing Error: 6", ShadowToast.getTextOfLatestToast());
        // Bought: checked out, consumed, and the paid device reaches the player.
        BillingClient.answerFlow(0);
        activity.findViewById(R.id.activateButton).performClick();
        settle();
        assertEquals("active", Prefs.get("deviceStatus"));
        // The intent the billing screen started feeds a new AccessActivity, which must now route
        // the paid device to the player.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessActivity.class, classOf(back));
        access = Robolectric.buildActivity(AccessActivity.class, back).setup().get();
        settle();
        assertEquals(FullscreenActivity.class, next(access));
    }

    @Test
    public void processesOwnedPurchases() {
        addBillingService();
        // Pending: a toast and a button that restarts.
        BillingClient.own(PRODUCT, 2);
        InAppBillingActivity activity = open();
        assertEquals("Please return after completing purchase!", ShadowToast.getTextOfLatestToast());
        assertEquals("Restart", button(activity));
        Prefs.put("firstRun", "on");
        activity.findViewById(R.id.activateButton).performClick();
        assertEquals(AccessActivity.class, next(activity));
        assertFalse(Prefs.has("firstRun"));
        // The store no longer holds it at checkout: the reply is a toast.
        BillingClient.reset();
        BillingClient.own(PRODUCT, 1);
        activity = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        // Stepped by hand: the looper pass runs setup, runBackground runs one queued task, and the
        // next pass delivers it. The store is then emptied before settle runs the rest.
        shadowOf(Looper.getMainLooper()).idle();
        runBackground();
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.reset();
        settle();
        assertEquals("The store holds no purchase of " + PRODUCT + " with this token.", ShadowToast.getTextOfLatestToast());
        // Checked out, then gone before the consume: "consumeFailed".
        BillingClient.own(PRODUCT, 1);
        ActivityController<InAppBillingActivity> controller = Robolectric.buildActivity(InAppBillingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        runBackground();
        shadowOf(Looper.getMainLooper()).idle();
        // A second task runs here, one more than above, so the purchase disappears only when the
        // consume comes.
        runBackground();
        BillingClient.reset();
        settle();
        assertEquals("1", Prefs.get("consumeFailed"));
        // A failed consume still returns to AccessActivity, with "consumeFailed" stored.
        assertEquals(AccessActivity.class, next(controller.get()));
        // Closing clears "firstRun" and ends the billing connection.
        Prefs.put("firstRun", "on");
        // Destroying unbinds exactly the one billing connection.
        controller.pause().stop().destroy();
        assertFalse(Prefs.has("firstRun"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
