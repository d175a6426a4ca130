/*
 * Walks the app's screen sequence once and prints it. Each loop builds the screen named by the
 * last started intent, allows any permission it asks for, settles its work and prints a new toast.
 * It then follows the next intent until no screen is started.
 */
package ixnolix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (not one of the tests): AccessActivity as a D-pad TV device against the backend
 * stand-in, the permission allowed as a user would, then each screen the app asks for in turn.
 */
public class Start extends AppTest {

    @Test
    public void run() {
        // Denied first so that the start shows the permission request as a user would see it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, AccessActivity.class);
        int toasts = 0;
        while (intent != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent).setup();
            Activity activity = controller.get();
            System.out.println("screen: " + activity.getClass().getSimpleName());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                System.out.println("asked for " + String.join(", ", request.requestedPermissions) + ": allowed");
                // Drops the permission dialog's intent so the read below finds the real next
                // screen.
                shadowOf(activity).getNextStartedActivity();
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission
                // reads as allowed.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                controller.pause().resume();
            }
            settle();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            intent = shadowOf(activity).getNextStartedActivity();
            controller.pause().stop();
            // Only finishing screens are destroyed; the rest stay stopped, as they would in a back
            // stack.
            if (activity.isFinishing()) {
                controller.destroy();
            }
        }
    }
}
