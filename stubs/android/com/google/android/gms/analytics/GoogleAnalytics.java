// Stand-in for Google Analytics' GoogleAnalytics (not usable here: its implementation package is not served).
// Only the members the app calls. Nothing is sent anywhere: trackers keep and log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker's config file (configResId) is not read here. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
