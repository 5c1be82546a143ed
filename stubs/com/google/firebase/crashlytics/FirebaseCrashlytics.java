// Stand-in for Firebase Crashlytics, not the real library: only keeps the collection switch; no reports are sent.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() { return instance; }

    /**
     * Kept in memory only, unlike Crashlytics, which persists it.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) { this.enabled = enabled; }
}
