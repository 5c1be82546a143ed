/*
 * Maps book file extensions to mime types using a fixed table that is filled once when the class
 * loads. Lookups ignore the case of the extension and return null for anything not in the table.
 */
package com.torbeto.cclibrary.LocalData.Books;

import java.util.HashMap;

/** Mime types for book extensions that neither Android's MimeTypeMap nor FileManager's own table knows. */
public class MimeTypeLocalMap {
    /**
     * Every key is lower-case; getMimeType relies on this when it lower-cases the extension it is
     * given.
     */
    private static final HashMap<String, String> types = new HashMap<>();

    static {
        // Extensions and types alternate, so the array must keep an even length; a trailing
        // extension with no type would make the loop read past the end.
        String[] pairs = {
                "txt", "text/plain", "text", "text/plain", "txtz", "application/x-calibre-txtz",
                "htm", "text/html", "html", "text/html", "xhtm", "application/xhtml+xml", "htmlz", "application/x-calibre-htmlz",
                "djv", "image/vnd.djvu", "djvu", "image/vnd.djvu", "odt", "application/vnd.oasis.opendocument.text",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "rar", "application/x-rar-compressed", "cbc", "application/x-cbc", "mp3", "audio/mpeg",
                "ps", "application/postscript", "md", "text/markdown", "markdown", "text/markdown",
                "textile", "text/x-textile", "rb", "application/x-rocketbook", "imp", "application/x-softbook",
                "tpz", "application/x-topaz-ebook", "pml", "text/x-pml", "pmlz", "application/x-pmlz",
                "snb", "application/x-snb", "xps", "application/vnd.ms-xpsdocument", "oxps", "application/oxps",
                "ibook", "application/x-ibooks+zip", "iba", "application/x-ibooks+zip", "oebzip", "application/oebps-package+zip",
                "updb", "application/vnd.palm", "pdr", "application/vnd.palm", "mbp", "application/x-mobipocket-ebook",
                "tan", "application/x-tan", "book", "application/x-book", "zbf", "application/x-zbf", "pobi", "application/x-pobi"};
        // Steps two at a time; a repeated extension would keep the later type.
        for (int i = 0; i < pairs.length; i += 2)
            types.put(pairs[i], pairs[i + 1]);
    }

    /** Returns the mime type for the extension, or null if it is unknown. */
    public static String getMimeType(String ext) {
        // A null extension returns null without a lookup. "DJVU" is lower-cased to "djvu" and
        // finds image/vnd.djvu.
        return (ext == null) ? null : types.get(ext.toLowerCase());
    }
}
