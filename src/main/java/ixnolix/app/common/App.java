/*
 * Sets up the application once per process. It hands Prefs its private SharedPreferences, reads
 * the version name into a static field, and on demand creates one analytics Tracker that every
 * caller shares.
 */
package ixnolix.app.common;

import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.List;

/**
 * The application: playlist refresh intervals, the version name, the one analytics Tracker, and
 * the storage behind Prefs.
 */
public class App extends Application {

    /**
     * Labels of the playlist refresh intervals. "plistRefresh" stores an index into this list.
     */
    public static final List<String> refreshIntervals = Arrays.asList(
            "Every start", "Never", "1 hour", "3 hours", "6 hours", "12 hours", "1 day", "3 days", "7 days");
    /**
     * The version name from the manifest, set when the application is created.
     */
    public static String version = "";
    /**
     * Created by the first getTracker call and kept for the process; the synchronized getter
     * guards it.
     */
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before anything reads Prefs; Application.onCreate runs before any activity, so
        // screens can use Prefs at once.
        Prefs.init(getSharedPreferences("prefs", MODE_PRIVATE));
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure version keeps its initial empty string.
            AppLog.error(e);
        }
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            // The Analytics property id is a placeholder for the app's own.
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-0-0");
        }
        return tracker;
    }
}
