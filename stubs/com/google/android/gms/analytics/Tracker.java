// Stand-in for Google Analytics v4 (Tracker), not the real library: keeps and logs (tag GAv4) the hits sent while not opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    public final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics) { this.analytics = analytics; }

    public void enableAutoActivityTracking(boolean enabled) {}

    public synchronized void send(Map<String, String> params) {
        if (analytics.getAppOptOut()) return;
        hits.add(new HashMap<>(params));
        Log.v("GAv4", "Hit: " + params);
    }
}
