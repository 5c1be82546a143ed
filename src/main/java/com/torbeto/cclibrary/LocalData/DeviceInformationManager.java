/*
 * Saves device details as a JSON string in a private SharedPreferences file, and reads them back
 * as a JSONObject.
 */
package com.torbeto.cclibrary.LocalData;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbeto.cclibrary.Data;

import org.json.JSONException;
import org.json.JSONObject;

/** Persists device details as a JSONObject. */
public class DeviceInformationManager
{
    private static final String PREFS_FILE = "Device info";
    private static final String RAW_JSON = "Raw JSON";
    
    public static void setDeviceInfo(Context context, JSONObject deviceInfo)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(RAW_JSON, deviceInfo.toString());
        // apply() writes to disk asynchronously, but the new value can be read at once.
        editor.apply();
    }

    public static JSONObject getDeviceInfo(Context context)
    {
        // If nothing is saved yet, "{}" parses to an empty object.
        String s = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(RAW_JSON, "{}");
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            // A stored string that cannot be parsed is logged and turned into an empty object, so
            // callers never receive null.
            Data.l("Error getting device info", e);
            return new JSONObject();
        }
    }
}
