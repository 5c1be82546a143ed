/*
 * Holds one format row: its extension, whether it is checked, and the folder label shown for it.
 * The label is set at construction to the bracketed default-folder string when FileManager reports
 * that the default folder is used, and otherwise to that extension's storage folder.
 */
package com.torbeto.cclibrary;

import android.content.Context;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.Books.FileManager;

public class FormatsListItem {
    boolean enabled;
    String extension;
    String folderPath;

    public FormatsListItem(Context c, boolean enabled, String extension) {
        this.enabled = enabled;
        this.extension = extension;
        if (FileManager.usesDefaultFolder(c, extension)) {
            folderPath = c.getString(R.string.defaultFolderBrackets);
        } else {
            folderPath = FileManager.getStorageFolderForExtension(c, extension);
        }
    }

    public void setFolderPath(String newFolder) {
        folderPath = newFolder;
    }

    public static String getDefaultFolderName(Context c) {
        return c.getString(R.string.defaultFolderBrackets);
    }
}
