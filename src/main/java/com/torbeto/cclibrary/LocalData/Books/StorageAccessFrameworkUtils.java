package com.torbeto.cclibrary.LocalData.Books;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.torbeto.cclibrary.CCAnalytics;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Preferences;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/**
 * Storage Access Framework helpers for choosing a directory and mapping it to a file system path.
 */
public class StorageAccessFrameworkUtils {
    /**
     * The result comes back to the activity with request code 1. The extension is stored on a
     * Preferences activity before launch so it is there when the result arrives. Failures are only
     * logged.
     */
    static public void OpenLollipopChooser(Activity activity, String extension) {
        try {
            // Getting SAF info
            Data.l("OpenLollipopChooser. Extension=%s", extension);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Preserve grant across boots
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // Only local providers are offered
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            // Restricts the chooser to directories.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "vnd.android.document/directory" });
            if (activity instanceof Preferences) {
                ((Preferences) activity).setStorageAccessFrameworkExtension(extension);
            }
            activity.startActivityForResult(intent, 1);
        } catch (Throwable ex) {
            Data.l("opening Lollipop chooser", ex);
        }
    }

    // For lollipop, get the persistent URI that allows permanent access.
    static public Uri getDocUri(Activity activity, Uri docUri) {
        // Takes a persistable read and write grant and converts the tree URI into the document URI
        // of the tree root. Any failure, including a null URI, returns null.
        try {
            Data.l("result URI is %s", docUri.toString());
            activity.getContentResolver().takePersistableUriPermission(docUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            String docId = DocumentsContract.getTreeDocumentId(docUri);
            docUri = DocumentsContract.buildDocumentUriUsingTree(docUri, docId);
            DocumentFile df = DocumentFile.fromTreeUri(activity, docUri);
            Data.l("DocumentFile exists %b, canWrite %b, canRead %b, isDirectory %b, getName %s, getMimeType %s",
                    df.exists(),
                    df.canWrite(),
                    df.canRead(),
                    df.isDirectory(),
                    df.getName(),
                    df.getType());

            return docUri;
        } catch (Throwable e) {
            Data.l("Couldn't finish resolving docURI", e);
            return null;
        }
    }

    // For lollipop, get a file system path from a Document URI by way of a cookie file
    public static String getPath(Context context, Uri docUri) {
        // bestPathIndex stays -1 unless the marker is found under a visible volume. In that case
        // the descriptor link target is returned, or null when it can't be read.
        int bestPathIndex = -1;
        String bestPath = null;
        // A timestamped name keeps the marker file from clashing with existing files.
        String fileName = "fgASDHJnbnasASDASD1234-" + new Date().getTime();
        try {
            // This creates a cookie file at the SAF target.
            if (FileManager.createMarkerFile(context,"",docUri,fileName)) {
                // documentUri looks like "content://com.android.externalstorage.documents/tree/XXXX-XXXX%3A21%20Calibre/document/XXXX-XXXX%3A21%20Calibre"
                // The path is read from the file descriptor link of the opened target.
                ParcelFileDescriptor requestedFile = context.getContentResolver().openFileDescriptor(docUri, "r");
                if (null==requestedFile) return null;
                // The /proc/self/fd link resolves to the kernel path of the opened directory,
                // which may not be a path the app can see.
                String fullPath = Os.readlink(new File("/proc/self/fd/" + requestedFile.getFd()).getAbsolutePath());
                // Falls back to the link target when the cookie isn't found below
                bestPath = fullPath;
                if (TextUtils.isEmpty(fullPath) || fullPath.charAt(0) != '/') {
                    Data.l("SAF failed to find android path: %s", fullPath);
                    return null;
                }

                // The link target may not match a visible path, so the cookie is searched for
                // under the root of each visible storage volume.
                String cookiePath = new File(fullPath, fileName).getPath();
                Data.l("SAF path to cookie file is %s", cookiePath);
                String[] cookiePathElements = cookiePath.split("/");
                File[] possibles = context.getExternalFilesDirs(null); // this includes internal.
                for (int i = 0; i < possibles.length; i++) {
                    String testPath = possibles[i].getPath();
                    Data.l("SAF checking visible path %s", testPath);
                    // Only paths containing "/Android/data" after the first character give a
                    // storage root.
                    int storageEnd = testPath.indexOf("/Android/data");
                    if (storageEnd > 0) {
                        // storageSubstring will be "/storage/XXXX-XXXX"
                        String storageSubstring = testPath.substring(0, storageEnd);
                        Data.l("SAF path to root of storage is %s", storageSubstring);
                        // Now we create a file from this alone.
                        File rootPathFile = new File(storageSubstring);
                        // Try ever longer tails of the cookie path under the storage root.
                        for (int ii = cookiePathElements.length - 1; ii >= 0; ii--) {
                            String newPath = TextUtils.join("/", Arrays.copyOfRange(cookiePathElements, ii, cookiePathElements.length));
                            File newFile = new File(rootPathFile, newPath);
                            Data.l("SAF test path %s", newFile.getPath());
                            if (newFile.exists()) {
                                Data.l("SAF found cookie %s",newFile.getPath());
                                bestPathIndex = i;
                                bestPath = newFile.getParent();
                                break;
                            }
                        }
                        // Stops at the first volume holding the marker. i records which volume it
                        // was.
                        if (bestPathIndex >= 0) break;
                    } else {
                        Data.l("SAF failed to find proper substring of visible path");
                    }
                }
            }
        } catch (Throwable e) {
            Data.l("SAF Trying to resolve path", e);
        }

        // Also runs after a caught exception, so the marker file is removed in those cases too.
        FileManager.deleteFile(context,"",docUri,fileName);
        Data.l("SAF real path = %s, index = %d", bestPath, bestPathIndex);
        CCAnalytics.log("SAF Storage Selected", "SAF_API:" + Integer.toString(Build.VERSION.SDK_INT), Integer.toString(bestPathIndex));

        return bestPath;
    }

}
