/*
 * Empty Preferences subclass; every field and method comes from the parent.
 */
package com.torbeto.cclibrary.LocalData;

public class PreferencesCloudBookDetails extends Preferences {
}
