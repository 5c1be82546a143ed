/*
 * Answers the book-list request in three steps. First it optionally scans storage for book files
 * that have no metadata record. Then it sends a count packet, and finally it streams one metadata
 * packet per known book followed by one per scanned file. Scanned files get negative temporary
 * priKeys and live in a static map, alongside the sync flag, so that later getFullMetadata calls
 * can return their metadata until the next doCommand clears them. It returns null because every
 * reply has already been sent through comm.
 */
package com.torbeto.cclibrary.Network.Commands;

import android.content.Context;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookList;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.Network.Communicator;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBooks extends AbstractCommand {
    /**
     * Holds the scanned files' metadata keyed -1, -2, …; it is cleared at the start of each
     * request.
     */
    private static final HashMap<Long, JSONObject> scannedBooks = new HashMap<>();
    /**
     * Set from the request's arguments and read by getFullMetadata to decide whether read state is
     * added.
     */
    private static boolean supportsSync;

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        Context context = CCApplication.getAppContext();
        MetadataManager mdm = MetadataManager.getInstance();
        supportsSync = arguments.optBoolean("supportsSync", false);
        scannedBooks.clear();
        try {
            if (arguments.optBoolean("canScan", false) && AppSettings.getScanOnConnect(context)) {
                HashSet<String> lpaths = FileManager.getLpathsForAllFiles(context, new HashSet<String>());
                // Leaves only the lpaths that exist on disk but are unknown to the metadata
                // manager.
                lpaths.removeAll(mdm.getAllBookLpaths(false));
                for (String lpath : lpaths) {
                    JSONObject md = FileManager.getMetadataFromBook(context, lpath);
                    if (md == null) {
                        md = new JSONObject();
                        md.put("lpath", lpath);
                        // The regex strips everything up to the last "/" and the final extension,
                        // so "books/Foo.Bar.epub" becomes the title "Foo.Bar".
                        md.put("title", lpath.replaceAll("^.*/|\\.[^.]*$", ""));
                        md.put("authors", new JSONArray().put("Unknown"));
                        md.put("last_modified", FileManager.getLastModifiedDate(context, lpath));
                    }
                    md.put("_new_book_", true);
                    // The size grows with each put, so keys run -1, -2, -3 in scan order.
                    scannedBooks.put(-1L - scannedBooks.size(), md);
                }
                if (scannedBooks.size() > 0)
                    comm.getTalker().onScanFoundNewBooks(scannedBooks.size());
            }
            BookList books = mdm.getAllBooksWithBaseMetadata();
            JSONObject count = new JSONObject();
            // The count includes scanned files, so the receiver expects that many metadata packets
            // to follow.
            count.put("count", books.size() + scannedBooks.size());
            count.put("willStream", true);
            count.put("willScan", true);
            comm.sendPacket(wrapWithOkCode(count));

            // In cached mode each book gets a reduced record; otherwise its full metadata is sent.
            boolean cached = arguments.optBoolean("willUseCachedMetadata", false);
            for (Book book : books) {
                JSONObject md;
                if (cached) {
                    md = new JSONObject();
                    md.put("priKey", book.getPriKey());
                    md.put("lpath", book.getLpath());
                    md.put("uuid", book.getUuid());
                    md.put("last_modified", book.getLastModDate());
                    md.put("extension", FileManager.getExtension(book.getLpath()));
                    // A null read state is sent as JSONObject.NULL, because putting a plain null
                    // would remove the key instead.
                    md.put("_is_read_", book.getIsRead() == null ? JSONObject.NULL : book.getIsRead());
                    md.put("_last_read_date_", book.getLastReadDate());
                } else
                    md = getFullMetadata(book.getPriKey());
                comm.sendPacket(wrapWithOkCode(md));
            }
            for (Long priKey : scannedBooks.keySet()) {
                JSONObject md = scannedBooks.get(priKey);
                if (cached) {
                    String lpath = md.getString("lpath");
                    // Scanned files in cached mode are rebuilt with their temporary priKey;
                    // optString supplies "" for missing uuid or date.
                    md = new JSONObject().put("priKey", priKey).put("lpath", lpath).put("uuid", md.optString("uuid"))
                            .put("last_modified", md.optString("last_modified")).put("extension", FileManager.getExtension(lpath));
                }
                comm.sendPacket(wrapWithOkCode(md));
            }
        } catch (JSONException e) {
            Data.l("GetBooks JSON error", e);
        }
        return null;
    }

    /**
     * Scanned entries are returned first, then database metadata with the file size, plus read
     * state when sync is supported. An unknown priKey yields an empty object.
     */
    static JSONObject getFullMetadata(long priKey) throws JSONException {
        if (scannedBooks.containsKey(priKey))
            return scannedBooks.get(priKey);
        MetadataManager mdm = MetadataManager.getInstance();
        JSONObject md = mdm.getBookMetadata(priKey);
        if (md == null)
            return new JSONObject();
        md.put("size", FileManager.getFileSize(CCApplication.getAppContext(), md.optString("lpath")));
        if (supportsSync) {
            md.put("_is_read_", mdm.getIsRead(priKey) == null ? JSONObject.NULL : mdm.getIsRead(priKey));
            md.put("_last_read_date_", mdm.getDateRead(priKey));
        }
        return md;
    }
}
