// Stand-in for Google Analytics' Tracker (Play Services Analytics, not served by any registry
// here). It sends nothing: each hit is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    /**
     * Sets the screen name that later hits carry.
     */
    public void K0(String name) {
        screenName = name;
    }

    /**
     * Sends a hit.
     */
    public void H0(Map<String, String> hit) {
        Log.i("Tracker", "hit " + hit + " screen " + screenName);
    }
}
