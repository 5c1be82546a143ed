// Stand-in for Firebase (FirebaseApp), not the real library: there is no Firebase project to initialise.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    /**
     * Never returns null, unlike Firebase, which does when options are missing.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }
}
