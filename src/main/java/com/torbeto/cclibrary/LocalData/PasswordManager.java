/*
 * Keeps password strings in a private shared-preferences file named "passwords", one per key. Each
 * method reopens that same file. Reads return null for a key that is absent, and saving or
 * clearing goes through apply, so the disk write finishes asynchronously.
 */
package com.torbeto.cclibrary.LocalData;

import android.content.Context;
import android.content.SharedPreferences;

public class PasswordManager {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("passwords", Context.MODE_PRIVATE);
    }

    public static String getPassword(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void savePassword(Context context, String key, String password) {
        prefs(context).edit().putString(key, password).apply();
    }

    public static void deletePasswords(Context context) {
        prefs(context).edit().clear().apply();
    }
}
