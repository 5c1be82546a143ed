/*
 * Declares no members of its own, so it behaves exactly like Preferences.
 */
package com.torbeto.cclibrary.LocalData;

public class PreferencesCloud extends Preferences {
}
