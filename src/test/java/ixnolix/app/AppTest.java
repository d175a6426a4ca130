/*
 * Shared base for the Robolectric tests. Each test starts with the phone permission granted,
 * AsyncTask work queued instead of run, BillingClient reset and the Backend started, and the
 * Backend is stopped afterwards. settle and runBackground step through that queue, and next and
 * classOf read which screen an activity started.
 */
package ixnolix.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import backend.Backend;
import com.android.billingclient.api.BillingClient;

import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ixnolix.app.common.DeviceInfo;

/**
 * Runs the app as a D-pad TV device against the backend stand-in. Background work of AsyncTasks
 * waits in a queue, so a test can step between a task's work and its result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television-dpad")
public abstract class AppTest {

    /**
     * Filled by the AsyncTask executor set below and emptied only by runBackground.
     */
    final LinkedList<Runnable> background = new LinkedList<>();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read the same way the app reads it, so Backend accounts set under it match the device.
     */
    final String mac = DeviceInfo.get().optString("mac");

    @Before
    public void startBackend() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        BillingClient.reset();
        Backend.start();
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /**
     * Runs queued background work and the main looper until neither has anything left.
     */
    void settle() {
        do {
            // Each pass idles the main looper, then runs one queued task. A task's result is
            // posted to the looper and handled on the next pass, and the loop ends on the first
            // pass with an empty queue.
            shadowOf(Looper.getMainLooper()).idle();
        } while (runBackground());
    }

    boolean runBackground() {
        Runnable next = background.poll();
        if (next != null) {
            next.run();
        }
        // Reports whether a task ran, so a test can advance one step at a time.
        return next != null;
    }

    static Class<?> next(Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : classOf(intent);
    }

    static Class<?> classOf(android.content.Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
