/*
 * Holds a book's uuid and display line for the download queue; both are set in the constructor and
 * only read afterwards.
 */
package com.torbeto.cclibrary.Opds;

public class DownloadQueueElement {
    private String uuid;
    private String primaryLine;

    DownloadQueueElement(String uuid, String primaryLine){
        this.uuid = uuid;
        this.primaryLine = primaryLine;
    }

    public String getUuid(){
        return uuid;
    }

    public String getPrimaryLine() {
        return primaryLine;
    }
}
