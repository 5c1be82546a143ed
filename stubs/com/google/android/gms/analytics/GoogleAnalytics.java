// Stand-in for Google Analytics v4 (play-services-analytics), not the real library: hands out trackers that record hits locally.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) { return new Tracker(this); }

    public void setDryRun(boolean dryRun) {}

    public void setAppOptOut(boolean optOut) { appOptOut = optOut; }

    public boolean getAppOptOut() { return appOptOut; }
}
