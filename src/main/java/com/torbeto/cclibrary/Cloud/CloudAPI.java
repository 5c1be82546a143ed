/*
 * Contract for a cloud storage provider holding a Calibre library: authentication through a
 * redirect URI, choosing and remembering library folders, and fetching files whole into memory or
 * streamed to an OutputStream with progress reports.
 */
package com.torbeto.cclibrary.Cloud;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public interface CloudAPI {
    /**
     * Pairs a folder path with whether that folder is a library; its fields are package-private.
     */
    static class FolderInfo {
        String folderName;
        boolean isLibrary;
        public FolderInfo(String path, boolean isLib) {
            folderName = path;
            isLibrary = isLib;
        }
    }
    class NoSuchFileException extends Exception {
        public NoSuchFileException(String path) {
            super(path);
        }
    }
    interface CloudProgressReporter {
        void reportProgress(String message, int total);
    }
    boolean initialize();
    String getAuthenticationUri();
    void finishAuthentication(String url);
    void clearConnectionInformation();
    String getSimpleProviderName();
    String getProviderName();
    String getRedirectUri();
    String getLibraryPath();
    void setLibraryPath(String path);
    boolean fileExists(String path);
    ArrayList<FolderInfo> getFoldersAt(String path)
        throws Throwable;
    Date getLastUpdated();
    boolean getMetadataDb(File out_file, CloudProgressReporter progress)
        throws Throwable;
    /**
     * Returns the whole file in memory; CalibreToJson reads cover.jpg and metadata.opf this way
     * and catches whatever it throws.
     */
    byte[] getFile(String path) throws Throwable;
    /**
     * Streams the file into os, reporting progress, instead of holding it in memory.
     */
    boolean getFile(String path, OutputStream os,
                    CloudProgressReporter progress, String filename) throws Throwable;
    ArrayList<String> getAllLibrariesOpened();
    void removeFromLibrariesOpened(String folder_name);
    File getLocalLibraryPath();
    boolean needsNetwork();
}
