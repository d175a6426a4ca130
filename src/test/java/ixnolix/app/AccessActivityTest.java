package ixnolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ixnolix.app.common.Prefs;

public class AccessActivityTest extends AppTest {

    @Before
    public void grantPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private AccessActivity start() {
        AccessActivity activity = Robolectric.buildActivity(AccessActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void routesOnResume() {
        // A new device is user "default": billing.
        assertEquals(InAppBillingActivity.class, next(start()));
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
        assertEquals(MyListActivity.class, next(start()));
    }
}
