/*
 * Talks to the book server for the two download tasks: it builds the book-metadata URL, reshapes
 * the returned JSON for local storage, streams a book format to a file and records the book in the
 * metadata store. downloadMetadata runs first and sets "lpath", which the file download then uses
 * as its target path. isPathWithinBase guards both places where a server-supplied path reaches the
 * file system, and the isCancelled flag, shared with the owning task, is polled between reads to
 * stop a transfer.
 */
package com.torbeto.cclibrary.Opds;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDownloaderHelpers {
    private static final String JSON_DOWNLOAD_PRE = "ajax/book/";
    private static final String JSON_DOWNLOAD_POST_UUID = "?id_is_uuid=true";
    private static final String JSON_DOWNLOAD_POST_COMPATIBLE = "&device_compatible=true";
    private static final String JSON_DOWNLOAD_POST_FILENAME = "&device_for_template=SMART_DEVICE_APP";

    private Activity activity;
    private HttpConnection httpConnection;
    /**
     * Set on the UI thread by a dialog cancel and read on the worker thread between buffer reads.
     */
    boolean isCancelled;

    BookDownloaderHelpers(Activity activity, HttpConnection httpConnection) {
        this.activity = activity;
        this.httpConnection = httpConnection;
    }

    boolean downloadFile(BookDownloaderNotifier notifier, String url, String filename) throws Exception {
        Data.l(9, "OPDS downloadFile: url=%s, filename=%s", url, filename);
        long totalCount = 0, currentCount = 0;
        OutputStream os = null;
        CloseableHttpResponse response = null;
        HttpGet httpGet = null;
        boolean downloaded = false;

        // Absolute paths and ".." segments are rejected before anything is fetched or opened.
        if (!isPathWithinBase(filename)) {
            Data.l(9, "OPDS downloadFile: path outside books folder %s", filename);
            return false;
        }
        // A null result is reported as a plain false return rather than an exception.
        String urlToUse = HttpConnection.buildCompleteUrl(url);
        if (urlToUse == null) {
            return false;
        }
        try {
            httpGet = new HttpGet(urlToUse);
            response = OpdsHttpClient.getClient().execute(httpGet);

            // Any status other than 200 throws, so a missing format reaches the caller as an
            // exception, not a false return.
            if (response.getStatusLine().getStatusCode() == 200) {
                os = FileManager.openOutputFile(activity, filename);
                byte[] b = new byte[2048];
                try {
                    InputStream is = response.getEntity().getContent();
                    totalCount = response.getEntity().getContentLength();
                    while (true) {
                        // A cancel leaves a partial file and still returns true when a file was
                        // open, so callers must test cancellation themselves.
                        if (isCancelled)
                            break;
                        int nbread = is.read(b);
                        if (nbread <= 0)
                            break;
                        if (os != null)
                            FileManager.writeFile(os, b, nbread);
                        currentCount += nbread;
                        // Content length is -1 when the server sends none, so no progress is
                        // reported; otherwise 1024 of 4096 bytes gives 25.
                        if (totalCount > 0) {
                            notifier.updateProgress((int) (currentCount * 100 / totalCount));
                        }
                    }
                    // a read error leaves this false
                    downloaded = os != null;
                } catch (IOException ioe) {
                    Data.l("IOException in OPDS downloadFile", ioe);
                } finally {
                    if (os != null) {
                        FileManager.closeFile(os);
                    }
                }
            } else {
                // file does not exist
                throw new IOException("Format does not exist");
            }
        } finally {
            // Aborting before closing releases the connection even when the body was not read to
            // the end.
            if (httpGet != null)
                httpGet.abort();
            if (response != null) {
                response.close();
            }
        }
        return downloaded;
    }

    JSONObject downloadMetadata(String uuid, String filename, boolean includeDeviceCompatible) throws JSONException {
        Data.l(9, "OPDS downloadMetadata: UUID=%s, filename=%s, dc=%b", uuid, filename, includeDeviceCompatible);
        JSONObject json = null;
        // The path is ajax/book/ plus the uuid, then a slash and the library id when one is
        // selected, then the uuid query flag.
        String url = JSON_DOWNLOAD_PRE + uuid;

        String libraryId = OpdsActivity.currentLibraryId;
        if (libraryId != null)
            url += "/" + libraryId;

        url += JSON_DOWNLOAD_POST_UUID;
        Data.l(9, "OPDS Download: url=%s", url);
        try {
            String jString = null;
            if (includeDeviceCompatible) {
                String url_c = url + JSON_DOWNLOAD_POST_COMPATIBLE;
                if (AppSettings.getCSUseCalibreTemplate(activity)) {
                    url_c += JSON_DOWNLOAD_POST_FILENAME;
                }
                jString = httpConnection.openUrlAsString(url_c);
                // A reply that is not a JSON object leads to one retry without the template
                // parameter, keeping only the device-compatible flag.
                if (!jString.startsWith("{")) {
                    // Try again with just device compatible
                    jString = httpConnection.openUrlAsString(url + JSON_DOWNLOAD_POST_COMPATIBLE);
                }
            } else {
                jString = httpConnection.openUrlAsString(url);
            }
            json = new JSONObject(jString);

            boolean gotThumb = false;

            if (json.has("thumbnail")) {
                String thumbUrl = json.optString("thumbnail", "");
                if (thumbUrl.length() > 0) {
                    int size = AppSettings.getDownloadCoverSize(activity);
                    // insert the size into the string
                    int index = thumbUrl.lastIndexOf('/');
                    if (index > 0) {
                        thumbUrl = thumbUrl.substring(0, index) + Data.formatString("_%d_%d", size, size) + thumbUrl.substring(index);
                    }

                    byte[] bytes = httpConnection.openUrlAsBytes(thumbUrl);
                    if (bytes != null) {
                        gotThumb = true;
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // Only the image bounds are decoded, giving width and height without
                        // building a bitmap.
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
                        JSONArray ta = new JSONArray(); // temporarily hold the thumbnail data
                        ta.put(o.outWidth);
                        ta.put(o.outHeight);
                        String thumb = Base64.encodeToString(bytes, Base64.DEFAULT);
                        ta.put(thumb);
                        // The thumbnail URL is replaced by an array of width, height and base64
                        // bytes; with no fetched image it becomes JSON null.
                        json.put("thumbnail", ta);
                    }
                }
            }
            if (!gotThumb)
                json.putOpt("thumbnail", JSONObject.NULL);
            json.remove("cover");
            String ext = null;

            // The server's template name plus a dot and the requested filename's extension becomes
            // lpath only if it passes the path check; otherwise the requested filename is used.
            String t = json.optString("_filename_", null);
            if (t != null) {
                String ext2 = FileManager.getExtension(filename);
                t += "." + ext2;
                if (isPathWithinBase(t)) {
                    ext = t;
                }
            }

            if (ext == null || ext.length() == 0)
                ext = filename;
            Data.l(9, "filename value %s template value %s", filename, ext);
            json.put("lpath", ext);

        } catch (Throwable tr) {
            Data.l("OPDS BookDownloader exception", tr);
        }
        return json;
    }

    void addBookToDatabase(JSONObject mdata) {
        MetadataManager.getInstance().saveBookNoNotify(mdata, true, true, true);
    }

    /**
     * Checks only the string's shape: not null, no leading slash or backslash, and no ".." segment
     * when split on either slash, so Author/book.epub passes while ../book.epub and a/../b fail.
     */
    private static boolean isPathWithinBase(String path) {
        if (path == null) {
            return false;
        }
        if (path.startsWith("/") || path.startsWith("\\")) {
            return false;
        }
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
