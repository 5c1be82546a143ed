/*
 * Represents one OPDS listing row, which is either a catalog link or a book, together with its
 * text lines and cover. Covers are fetched on demand as resized thumbnails, stored as bytes in the
 * activity's cover database keyed by the original URL, and decoded when read, with a shared
 * placeholder used until bytes exist.
 */
package com.torbeto.cclibrary.Opds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

public class Entry {
    static final int TYPE_CATALOG = 0;
    static final int TYPE_BOOK = 1;

    private String link;
    private int linkType;
    private String primaryLine;
    private String secondaryLine;
    private String bitmapUrl;
    private String uuid;
    private boolean onDevice;
    private OpdsActivity activity;
    /**
     * Decoded once, by the first Entry constructed, and shared by all entries.
     */
    private static Bitmap bitmapPlaceHolder;

    public Entry(OpdsActivity parent) {
        activity = parent;
        if (bitmapPlaceHolder == null)
            bitmapPlaceHolder = BitmapFactory.decodeResource(parent.getResources(), R.drawable.cs_placeholder_image);

    }


    /**
     * exists is true only when cached bytes were found; otherwise the placeholder is returned, so
     * callers can tell whether a download is still needed.
     */
    public GetBitmapResult getBitmap(){
        if (bitmapUrl != null) {
            byte[] bytes = activity.getOpdsCoverDbManager().getCoverBytes(bitmapUrl);
            if (bytes != null) {
                Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                return new GetBitmapResult(b, true);
            }
        }

        return new GetBitmapResult(bitmapPlaceHolder, false);
    }


    /**
     * Does nothing without a URL or when bytes are already cached, so repeated calls cost one
     * database read.
     */
    void downloadBitmap() {
        if (bitmapUrl == null)
            return;
        byte[] bytes = activity.getOpdsCoverDbManager().getCoverBytes(bitmapUrl);
        if (bytes != null)
            return;
        try {
            int size = AppSettings.getThumbnailSize(activity);
            HttpConnection connection = new HttpConnection(HttpConnection.getServerUrl());
            String url2 = bitmapUrl;        // default, if we can't construct the size
            int ix = bitmapUrl.lastIndexOf('/');
            // ix > 0 requires a slash past the first character. Example: "/get/thumb/12" with size
            // 120 becomes "/get/thumb_120_120/12".
            if (ix > 0) {
                url2 = Data.formatString("%s_%d_%d%s", bitmapUrl.substring(0, ix), size, size, bitmapUrl.substring(ix));
            }
            bytes = connection.openUrlAsBytes(url2);
            // Stored under the unsized URL, which is the key getBitmap looks up.
            activity.getOpdsCoverDbManager().setCoverBytes(bitmapUrl, bytes);
        } catch (Throwable ex) {
            Data.l("ContentServer: Error downloading bitmap.", ex);
        }
    }


    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    int getLinkType() {
        return linkType;
    }

    void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    String getSecondaryLine() {
        return secondaryLine;
    }

    void setSecondaryLine(String secondaryLine) {
        this.secondaryLine = secondaryLine;
    }

    public String getPrimaryLine() {
        return primaryLine;
    }

    void setPrimaryLine(String primaryLine) {
        this.primaryLine = primaryLine;
    }

    void setBitmapUrl(String url) {
        bitmapUrl = url;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns "<>" instead of null, so callers can compare or log without null checks.
     */
    public String getUuid() {
        if (uuid == null)
            return "<>";
        else
            return uuid;
    }

    void setOnDevice(boolean b) {
        onDevice = b;
    }

    boolean isOnDevice() {
        return onDevice;
    }

    public void setActivity(OpdsActivity activity) {
        this.activity = activity;
    }

    class GetBitmapResult{
        public Bitmap bitmap;
        public boolean exists;

        GetBitmapResult(Bitmap bitmap, boolean exists) {
            this.bitmap = bitmap;
            this.exists = exists;
        }
    }
}
