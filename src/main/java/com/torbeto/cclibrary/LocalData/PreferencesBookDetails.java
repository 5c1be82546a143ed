/*
 * Subclass of Preferences that adds nothing; all behaviour is inherited.
 */
package com.torbeto.cclibrary.LocalData;

public class PreferencesBookDetails extends Preferences {
}
