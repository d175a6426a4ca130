/*
 * Drives AccessActivity through its routing decisions under Robolectric and checks which screen it
 * starts next. Each case arranges stored settings in Prefs and an account on the Backend keyed by
 * the device MAC, then starts the activity and lets start() settle its background fetch before
 * reading the next intent. Settings persist between starts within one test, so the order of the
 * steps in each test matters.
 */
package ixnolix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import backend.Backend;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ixnolix.app.common.Prefs;

public class AccessActivityTest extends AppTest {

    /**
     * setup runs create, start and resume; settle then finishes the queued fetch and its result,
     * so the routing intent exists when start returns.
     */
    private AccessActivity start() {
        AccessActivity activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void routesOnResume() {
        // With the permission granted nothing is asked; a new device is user "default": billing.
        AccessActivity first = start();
        assertNull(shadowOf(first).getLastRequestedPermission());
        assertEquals(InAppBillingActivity.class, next(first));
        assertEquals("on", Prefs.get("firstRun"));
        // "firstRun" set and no refresh due: straight to the player, no fetch.
        Prefs.put("plistRefresh", "1");
        Prefs.put("plistTime", "1000");
        AccessActivity activity = start();
        assertEquals(FullscreenActivity.class, next(activity));
        // Back clears "firstRun", so the next start fetches again.
        activity.onBackPressed();
        assertFalse(Prefs.has("firstRun"));
        Prefs.put("consumeFailed", "1");
        assertEquals(InAppBillingActivity.class, next(start()));
    }

    @Test
    @Config(qualifiers = "television-nonav")
    public void withoutDpadOpensMyList() {
        // The "nonav" qualifier replaces AppTest's "dpad" one, so the device reports no D-pad
        // navigation.
        assertEquals(MyListActivity.class, next(start()));
    }

    @Test
    public void asksForPhonePermission() {
        String phone = Manifest.permission.READ_PHONE_STATE;
        // The permission is denied before the activity is built, so its first resume must ask for
        // it.
        shadowOf(app).denyPermissions(phone);
        ActivityController<AccessActivity> controller = Robolectric.buildActivity(AccessActivity.class).setup();
        settle();
        AccessActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{phone}, request.requestedPermissions);
        // The system's dialog opens and onResume waits for the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // getNextStartedActivity removes what it returns, so after the dialog's intent nothing
        // else was started.
        assertNull(next(activity));
        // Allowed: the full callback stores "phone" and the next resume goes on.
        shadowOf(app).grantPermissions(phone);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("1", Prefs.get("phone"));
        // Replays onResume, since the first resume stopped to wait for the answer.
        controller.pause().resume();
        settle();
        assertEquals(InAppBillingActivity.class, next(activity));
        // Denied, may be asked again: the ask-again callback backs out.
        shadowOf(app).denyPermissions(phone);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(phone, true);
        activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
        // Prefs carries over within the test, yet a start with the permission denied leaves no
        // "phone" from the grant above.
        assertFalse(Prefs.has("phone"));
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("1", Prefs.get("phone"));
        assertTrue(activity.isFinishing());
        assertFalse(Prefs.has("firstRun"));
    }

    @Test
    public void checkRefreshDecidesTheFetch() {
        // Seconds, the unit plistTime is stored in.
        long now = System.currentTimeMillis() / 1000;
        // Index 3 is 3 h: within it "firstRun" stays and the player opens without a fetch.
        Prefs.put("firstRun", "on");
        Prefs.put("plistRefresh", "3");
        // 3 hours is 10800 s: 10000 s ago is inside it, while 11000 s ago, set next, is past it
        // and the fetch runs.
        Prefs.put("plistTime", String.valueOf(now - 10000));
        assertEquals(FullscreenActivity.class, next(start()));
        Prefs.put("plistTime", String.valueOf(now - 11000));
        assertEquals(InAppBillingActivity.class, next(start()));
        // "plistUpdate" forces one refresh and is removed.
        Prefs.put("plistTime", String.valueOf(now));
        Prefs.put("plistUpdate", "1");
        assertEquals(InAppBillingActivity.class, next(start()));
        assertFalse(Prefs.has("plistUpdate"));
        // With the forced refresh spent and plistTime set to now, the next start goes straight to
        // the player again.
        assertEquals(FullscreenActivity.class, next(start()));
        // Index 0 refreshes on every start; an unparseable one falls back to 1 day.
        Prefs.put("plistRefresh", "0");
        assertEquals(InAppBillingActivity.class, next(start()));
        Prefs.put("plistRefresh", "x");
        // 87000 s is past the 86400 s of one day, so the fallback interval is due.
        Prefs.put("plistTime", String.valueOf(now - 87000));
        assertEquals(InAppBillingActivity.class, next(start()));
    }

    @Test
    public void fetchesAccountAndRoutesByUser() throws JSONException {
        // The account is found by the device MAC that AppTest reads; this user name routes to the
        // trial screen.
        Backend.setAccount(mac, new JSONObject().put("user", "default-apk"));
        assertEquals(TrialExpiredActivity.class, next(start()));
        // Without "firstRun" the next start fetches the account again.
        Prefs.remove("firstRun");
        // A stale extUrl that the new account lacks is expected to be removed.
        Prefs.put("extUrl", "http://old");
        Backend.setAccount(mac, new JSONObject().put("user", "someone").put("private", "1").put("gpToken", "gp")
                .put("vkToken", "vk").put("status", "active").put("epgId", "e1").put("secret", "s3").put("plistUpdate", "2"));
        assertEquals(FullscreenActivity.class, next(start()));
        // Stored names differ from the account's for user, status and private; the other fields
        // keep the account's key.
        assertEquals("someone", Prefs.get("myUzer"));
        assertEquals("gp", Prefs.get("gpToken"));
        assertEquals("vk", Prefs.get("vkToken"));
        assertEquals("active", Prefs.get("deviceStatus"));
        assertEquals("e1", Prefs.get("epgId"));
        assertEquals("s3", Prefs.get("secret"));
        assertEquals("1", Prefs.get("privateList"));
        assertFalse(Prefs.has("extUrl"));
        // A name holding "default" gets no upload; private "2" with a refresh marks "chListUpdate".
        Prefs.remove("firstRun");
        Backend.setAccount(mac, new JSONObject().put("user", "default-tv").put("private", "2").put("plistUpdate", "2")
                .put("extUrl", "http://127.0.0.1:1/a"));
        assertEquals(FullscreenActivity.class, next(start()));
        assertEquals("http://127.0.0.1:1/a", Prefs.get("extUrl"));
        assertEquals("2", Prefs.get("privateList"));
        assertEquals("1", Prefs.get("chListUpdate"));
        assertNull(Backend.upload());
    }

    @Test
    public void uploadsPlaylists() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the base URL.
        HttpServer lists = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lists.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (exchange.getRequestURI().getPath().equals("/a")) {
                body.write("#EXTM3U\nA".getBytes());
            } else if (exchange.getRequestURI().getPath().equals("/epg")) {
                try (OutputStream zip = new GZIPOutputStream(body)) {
                    zip.write("<tv/>".getBytes());
                }
            }
            // Unknown paths answer 404; a length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(body.size() > 0 ? 200 : 404, body.size() > 0 ? body.size() : -1);
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        lists.start();
        String base = "http://127.0.0.1:" + lists.getAddress().getPort();
        try {
            // The second URL answers 404, so the upload must report it as entry Nr. 2.
            String urls = base + "/a," + base + "/missing," + base + "/epg";
            Backend.setAccount(mac, new JSONObject().put("user", "someone").put("serial", "s1").put("private", "0")
                    .put("plistUpdate", "2").put("extUrl", urls).put("epgUrl", base + "/epg"));
            assertEquals(FullscreenActivity.class, next(start()));
            JSONObject header = new JSONObject().put("user", "someone").put("serial", "s1").put("keep", "0")
                    .put("urls", new JSONArray().put(base + "/a").put(base + "/missing").put(base + "/epg"));
            // Expected body: the JSON header line, then each URL's content after a "#EXTPLIST"
            // line in list order. The missing one is replaced by error entries, and the gzipped
            // /epg reply is unpacked to plain text.
            assertEquals(header + "\n#EXTPLIST\n#EXTM3U\nA"
                    + "\n#EXTPLIST\ngroup,URL Nr. 2 Error!\next,Check playlist Nr. 2 URL!,Check_your_playlist_URL"
                    + "\n#EXTPLIST\n<tv/>", Backend.upload());
            long stored = Long.parseLong(Prefs.get("plistTime"));
            // plistTime is set to the upload time in seconds; 60 s of slack covers a slow run.
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - stored) < 60);
            // The backend goes down between the fetch and the upload: private list "2", no refresh.
            Prefs.remove("firstRun");
            // Built without settle, so the fetch task sits queued; runBackground runs just that
            // one task before the Backend stops.
            AccessActivity activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
            runBackground();
            Backend.stop();
            // settle delivers the fetched account and runs the rest against the stopped Backend.
            settle();
            assertEquals(FullscreenActivity.class, next(activity));
            assertEquals("2", Prefs.get("privateList"));
            assertFalse(Prefs.has("chListUpdate"));
            // plistTime keeps the value from the first, successful run.
            assertEquals(String.valueOf(stored), Prefs.get("plistTime"));
        } finally {
            // Stops the list server at once, even when an assertion failed.
            lists.stop(0);
        }
    }

    @Test
    public void fallsBackOffline() {
        Backend.stop();
        // With no backend and no stored channels, the start lands on the no-list screen and stores
        // group 0 and channel 1.
        assertEquals(NoListActivity.class, next(start()));
        assertEquals("0", Prefs.get("currentGroup"));
        assertEquals("1", Prefs.get("currentChannel"));
        Prefs.remove("firstRun");
        // Any stored "chData", even an empty JSON array, lets the offline start open the player,
        // and "chListUpdate" is cleared on the way.
        Prefs.put("chData", "[]");
        Prefs.put("chListUpdate", "1");
        assertEquals(FullscreenActivity.class, next(start()));
        assertFalse(Prefs.has("chListUpdate"));
    }

    @Test
    public void showsNewVersionBanner() throws JSONException {
        Prefs.put("newVersion", "2.0");
        // No settle yet, so the banner reflects only the stored value before the backend answers.
        AccessActivity activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
        TextView banner = activity.findViewById(R.id.versionStatus);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("New version 2.0 is available", banner.getText().toString());
        // The answer's "0" hides the banner and removes the stored value.
        settle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertFalse(Prefs.has("newVersion"));
        Prefs.remove("firstRun");
        Backend.setAccount(mac, new JSONObject().put("newVersion", "1"));
        banner = start().findViewById(R.id.versionStatus);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("New version  is available", banner.getText().toString());
    }
}
