/*
 * Builds a table from identifier type to one or more named link templates, filled from built-in
 * defaults and then from "id_link_rules" JSON found in library info entries whose key starts with
 * "**". getIdentifierText looks up each identifier of a book in that table and turns it into an
 * HTML "key:link" or plain "key:value" fragment. The fragments are sorted, joined with ", " and
 * parsed into styled text. Each parsed URL span is then replaced by a colored clickable span that
 * opens the link in another app through a VIEW intent.
 */
package com.torbeto.cclibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.BookBase;
import com.torbeto.cclibrary.LocalData.Books.CollectionSorter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookDetailsIdentifierUrls {
    /**
     * Outer key is the identifier type, matched against a book's lowercased identifier key; inner
     * map goes from the label shown before the colon to a template with one %s for the identifier
     * value.
     */
    HashMap<String, HashMap<String, String>> urlStrings = new HashMap<>();

    private void addStandardUrl(String id, String url) {
        // The type doubles as the displayed label, so each built-in type has a single template;
        // calling again with the same id replaces it.
        addExtendedUrl(id, id, url);
    }

    /**
     * Creates the inner map on first use for a type; a repeated str_key overwrites the earlier
     * template rather than adding a second link.
     */
    private void addExtendedUrl(String key, String str_key, String url) {
        HashMap<String, String> y;
        y = urlStrings.get(key);
        if (y == null) {
            y = new HashMap<>();
            urlStrings.put(key, y);
        }
        y.put(str_key, url);
    }

    public BookDetailsIdentifierUrls() {
        // url defs. Be sure that all are in lower case
        addStandardUrl("amazon", "http://amzn.com/%s");
        addStandardUrl("asin", "http://amzn.com/%s");
        addStandardUrl("amazon_fr", "http://www.amazon.fr/dp/%s");
        addStandardUrl("amazon_de", "http://www.amazon.de/dp/%s");
        addStandardUrl("amazon_uk", "http://www.amazon.co.uk/dp/%s");
        addStandardUrl("amazon_it", "http://www.amazon.it/dp/%s");
        addStandardUrl("amazon_jp", "http://www.amazon.jp/dp/%s");
        addStandardUrl("amazon_es", "http://www.amazon.es/dp/%s");
        addStandardUrl("amazon_br", "http://www.amazon.com.br/dp/%s");
        addStandardUrl("goodreads", "http://www.goodreads.com/book/show/%s");
        addStandardUrl("isbn", "http://www.worldcat.org/isbn/%s");
        addStandardUrl("doi", "http://dx.doi.org/%s");
        addStandardUrl("arxiv", "http://arxiv.org/abs/%s");
        addStandardUrl("oclc", "http://www.worldcat.org/oclc/%s");
        addStandardUrl("google", "http://books.google.com/books?id=%s");
        addStandardUrl("barnesnoble", "http://www.barnesandnoble.com/%s");

        LinkedHashMap<String, String> info =
                AppSettings.getLibraryInfo(CCApplication.getAppContext());
        // Library info entries whose key starts with ** may carry additional id link rules
        for (String key : info.keySet()) {
            if (!key.startsWith("**")) {
                continue;
            }
            String link_info = info.get(key);
            if (link_info == null) {
                continue;
            }
            try {
                // Expected shape: {"id_link_rules": {type: [[label, template], ...]}}, with "{id}"
                // in the template becoming %s so rules format like the built-ins. Any parse error
                // ends this entry, keeping rules already added from it, and moves on to the next
                // entry.
                JSONObject obj = new JSONObject(link_info);
                obj = obj.getJSONObject("id_link_rules");
                Iterator<?> it = obj.keys();
                while (it.hasNext()) {
                    String k = (String) it.next();
                    JSONArray rules = obj.getJSONArray(k);
                    for (int r_idx = 0; r_idx < rules.length(); r_idx++) {
                        // The rule's type key is stored as written, while lookups use lowercased
                        // book keys, so only lowercase rule types can match.
                        addExtendedUrl(k,
                                rules.getJSONArray(r_idx).getString(0),
                                rules
                                        .getJSONArray(r_idx)
                                        .getString(1)
                                        .replace("{id}", "%s"));
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    public SpannableStringBuilder getIdentifierText(final Activity activity,
                                                    BookBase book) {
        HashMap<String, String> idMap;
        Set<String> ids;
        ArrayList<String> urlEntries;
        String urlString;

        idMap = book.getIdentifiers();
        ids = idMap.keySet();
        urlEntries = new ArrayList<>();

        // Each identifier takes one of three paths: known type (one link per template), url/uri
        // (link to itself), or anything else (plain text).
        for (String id_key : ids) {
            String id_key_lower = id_key.toLowerCase();
            String id_val = idMap.get(id_key);
            if (urlStrings.containsKey(id_key_lower)) {
                HashMap<String, String> l = urlStrings.get(id_key_lower);
                for (String url_def_key : l.keySet()) {
                    // The identifier value serves both as the value put into the template and as
                    // the visible link text.
                    urlEntries.add(buildIdUrl(url_def_key, l.get(url_def_key), id_val, id_val));
                }
                continue;
            }
            if (id_key_lower.equals("url") || id_key_lower.equals("uri")) {
                String label = null;
                urlString = id_val;
                try {
                    // '|' stands for ':' in the scheme part and for ',' in the rest
                    String tmp = id_val.substring(0, 8).replace('|', ':') +
                            id_val.substring(8, id_val.length()).replace('|', ',');
                    urlString = tmp;
                    label = new URL(urlString).getHost();
                    // The "%s" template makes the href the decoded URL itself, with its host as
                    // the link text.
                    urlEntries.add(buildIdUrl(id_key_lower, "%s", urlString, label));
                } catch (MalformedURLException | StringIndexOutOfBoundsException e) {
                    // Without a usable URL the entry becomes plain text, using the decoded string
                    // if decoding got that far.
                    urlEntries.add(buildIdUrl(id_key_lower, null, urlString, label));
                }
                continue;
            }
            /* Options:
             * - do nothing
             * - add the ID type, but no URL
             * - distinguish security identifiers and
             *   product-type identifiers.
             */
            urlEntries.add(buildIdUrl(id_key_lower, null, id_val, id_val));
        }

        // An empty or fully unmatched identifier map yields null rather than empty text.
        if (urlEntries.size() > 0) {
            // Entries sort by their whole HTML string, which starts with the encoded label, so
            // ordering follows the labels.
            CollectionSorter.sortList(urlEntries);
            String txt = TextUtils.join(", ", urlEntries);
            SpannableStringBuilder htmlized = new SpannableStringBuilder(Html.fromHtml(txt));
            // Html.fromHtml turned each anchor into a URLSpan; each is swapped, over the same
            // range, for a ClickableSpan that starts an ACTION_VIEW intent from the given activity
            // and shows a toast if that throws.
            URLSpan[] spans = htmlized.getSpans(0, htmlized.length(), URLSpan.class);
            // process the spans to make them launch the browser
            for (final URLSpan span : spans) {
                int start = htmlized.getSpanStart(span);
                int end = htmlized.getSpanEnd(span);
                htmlized.removeSpan(span);
                htmlized.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    Data.l("URL: %s - %s", span.getURL(), Uri.parse(span.getURL()));
                                    intent.setData(Uri.parse(span.getURL()));
                                    activity.startActivity(intent);
                                } catch (Throwable e) {
                                    Data.l("Clicking on an identifier", e);
                                    Toast.makeText(activity,
                                            R.string.unableToLaunchBrowser,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                htmlized.setSpan(new ForegroundColorSpan(Data.getLinkColor(CCApplication.getAppContext())),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return htmlized;
        }
        return null;
    }

    /**
     * Example: key "isbn", template ".../isbn/%s", value and label "123" give "isbn:<a
     * href=".../isbn/123">123</a>". All parts are HTML-encoded first; formatString fills the
     * href's %s with the value and the link text's %s with the label. A null template gives
     * "key:value" with no link.
     */
    private String buildIdUrl(String key, String url, String value, String label) {
        String encodedKey = encodeHtml(key);
        String encodedValue = encodeHtml(value);
        if (url == null) {
            return encodedKey + ":" + encodedValue;
        }
        return encodedKey + ":<a href=\"" + Data.formatString(encodeHtml(url) + "\">%s</a>",
                encodedValue, encodeHtml(label));
    }

    private static String encodeHtml(String s) {
        // Null passes through unchanged so callers need no separate check.
        return s == null ? null : TextUtils.htmlEncode(s);
    }
}
