package com.torbeto.cclibrary.LocalData.Books;

import org.json.JSONArray;

public class JSONUtilities {
    /** Copies the elements of a JSON array into a String array; null gives an empty array. */
    public static String[] JSONStringArrayToArray(JSONArray array) {
        if (array == null)
            return new String[0];
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = array.optString(i);
        return result;
    }
}
