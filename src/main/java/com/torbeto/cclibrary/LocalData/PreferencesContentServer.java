/*
 * Adds no members to Preferences and inherits its behaviour unchanged.
 */
package com.torbeto.cclibrary.LocalData;

public class PreferencesContentServer extends Preferences {
}
