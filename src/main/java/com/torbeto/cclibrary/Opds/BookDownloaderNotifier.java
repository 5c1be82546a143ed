/*
 * Receives a download's progress as a whole-number percentage.
 */
package com.torbeto.cclibrary.Opds;

public interface BookDownloaderNotifier {
    void updateProgress(int percent);
}
