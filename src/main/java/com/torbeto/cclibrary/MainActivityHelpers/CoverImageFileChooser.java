/*
 * Opens a file chooser so the user can pick where a cover image is saved, starting at the
 * previously stored location. The chosen path and a rotation are stored, and cancelling turns
 * cover saving off.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;

import java.io.File;

public class CoverImageFileChooser {
    public static void setImageFileLocation(Context context) {
// reset the location where the cover image will be saved to
        String previousSaveCoverImageFileLocation = AppSettings.getSaveCoverImageToFileLocation(context);

        String directory;
        String fileName;
        // With no stored location the chooser starts at the root directory with no file name.
        if (previousSaveCoverImageFileLocation == null) {
            directory = "/"; // at least it won't be an empty string
            fileName = "";
        } else {
            File file = new File(previousSaveCoverImageFileLocation);
            directory = file.getParent();
            fileName = file.getName();
        }

        // The stored path is split into its directory and file name, which serve as the chooser's
        // starting directory and suggested file name.
        ChooseFileDialog cfd = new ChooseFileDialog(context, 1, fileName, context.getString(R.string.saveCoverImageToFileTitle),
                directory, false, new ChooseFileDialog.ChooseFileDialogListener() {
            @Override
            public void onChosenDir(String whichButton, String chosenDir, boolean itemLongClick, boolean selectZoom, boolean selectMinify) {
                // Zoom maps to -90 and minify to 90, otherwise 0. Zoom wins if both are set.
                if (selectZoom) {
                    AppSettings.setSaveCoverImageRotation(context, -90);
                } else if (selectMinify) {
                    AppSettings.setSaveCoverImageRotation(context, 90);
                } else {
                    AppSettings.setSaveCoverImageRotation(context, 0);
                }
                AppSettings.setSaveCoverImageToFileLocation(context, chosenDir);
            }

            @Override
            public boolean isValidExtension(String fileName) { // is this a valid file?
                String ext = FileManager.getExtension(fileName);

                // Only names whose extension, as FileManager.getExtension returns it, is exactly
                // jpg or png count as valid.
                return (ext.equals("jpg") || ext.equals("png"));
            }

            @Override
            public void onCancelled() {
                // Cancelling disables saving the cover to a file instead of keeping the old
                // location.
                AppSettings.setSaveCoverImageToFile(context, false);
            }
        });
        cfd.chooseFile_or_Dir();
    }
}
