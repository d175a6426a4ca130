// Stand-in for Firebase Analytics, whose served library brings Play Services 17 and some thirty
// AndroidX AARs for the one call the app makes: one instance, which sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
