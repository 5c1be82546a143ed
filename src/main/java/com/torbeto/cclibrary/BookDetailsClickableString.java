/*
 * Turns values such as authors or tags into a SpannableStringBuilder of tappable links. Each value
 * becomes an HTML anchor with the ccil scheme whose host and path are the Base64 of the category
 * and the value. makeString parses that HTML, replaces every URLSpan with a ClickableSpan coloured
 * with the link colour, and on a tap decodes the pair and passes it to the listener. A value with
 * a matching external link gets a second anchor after it; a tap on that one reaches the listener
 * with its own scheme and a null category and value.
 */
package com.torbeto.cclibrary;

import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;

import java.util.HashMap;

// Builds clickable link text, such as authors or tags, for book details.

public class BookDetailsClickableString {
    /**
     * Receives every tap; onClick calls it without a null check.
     */
    private BookDetailsClickableStringListener onClickListener;

    public interface BookDetailsClickableStringListener {
        public void onBookDetailsClickableStringClicked (
                String scheme, Uri uri, String category, String clicked);
    }

    public BookDetailsClickableString(BookDetailsClickableStringListener obj) {
        onClickListener = obj;
    }

    /**
     * Looks each value up in matchingStringLinks. A missing or empty link, or one whose parsed Uri
     * has no scheme (for example "see notes"), gives just the plain category link; otherwise the
     * external anchor is added after it in brackets, with linkText as its label.
     */
    public SpannableStringBuilder getClickableText(
            String category, String[] stringArray, String separator,
            HashMap<String,String> matchingStringLinks, String linkText) {

        String[] stringToProcess = new String[stringArray.length];
        for (int i = 0; i < stringArray.length; i++) {
            String s = matchingStringLinks.get(stringArray[i]);
            if ((s == null) || (s.length() <= 0))
                stringToProcess[i] = buildUrl(category, stringArray[i], stringArray[i]);
            else {
                Uri uri = null;
                Data.l("second link=%s",  s);
                // Parse errors are swallowed, leaving uri null so the value falls back to the
                // plain link.
                try {uri = Uri.parse(s);} catch (Throwable it) {}
                if ((uri == null) || (uri.getScheme() == null))
                    // Bad uri, treat it as just a string
                    stringToProcess[i] = buildUrl(category, stringArray[i], stringArray[i]);
                else {
                    stringToProcess[i] = buildUrl(category, stringArray[i], stringArray[i]) +
                            Data.formatString(" (<a href=\"%s\">%s</a>)", s, linkText);
                }
            }
        }

        return makeString(stringToProcess, separator);
    }

    public SpannableStringBuilder getClickableText(String category, String[] stringArray, String separator) {
        String[] stringToProcess = new String[stringArray.length];
        for (int i = 0; i < stringArray.length; i++) {
            stringToProcess[i] = buildUrl(category, stringArray[i], stringArray[i]);
        }

        return makeString(stringToProcess, separator);
    }

    /**
     * Single value whose link text lt can differ from the value stored in the link.
     */
    public SpannableStringBuilder getClickableText(String category, String s, String lt) {
        return makeString(new String[]{buildUrl(category, s, lt)}, "");
    }

    private SpannableStringBuilder makeString(final String[] stringArray, String separator) {
        if (stringArray.length > 0) {
            // The parts are joined with the separator and one trailing space is added, so
            // ["a","b"] with ", " becomes "a, b " before the HTML is parsed.
            String str = TextUtils.join(separator, stringArray) + " ";
            final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                    Html.fromHtml(str));
            final int length = spannableStringBuilder.length();

            for (final URLSpan span : spannableStringBuilder.getSpans(0, length, URLSpan.class)) {
                final int start = spannableStringBuilder.getSpanStart(span);
                final int end = spannableStringBuilder.getSpanEnd(span);

                // The URLSpan is removed and a ClickableSpan is set over the same start and end,
                // so the tap goes to the listener instead of opening the URL.
                spannableStringBuilder.removeSpan(span);
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        String uris = span.getURL();
                        Uri uri = Uri.parse(uris);
                        String scheme = uri.getScheme();
                        if (scheme != null) {
                            String category = null;
                            String clicked = null;
                            if (scheme.equals("ccil")) {
                                Data.l("in onclick uri = %s, scheme=%s", uris, uri.getScheme());
                                // Only ccil links are decoded. The host holds the category and the
                                // path holds the value, with substring(1) dropping the leading
                                // slash; any other scheme reaches the listener with category and
                                // clicked null.
                                category = new String(Base64.decode(uri.getHost().getBytes(), Base64.DEFAULT));
                                clicked = new String(Base64.decode(uri.getPath().substring(1).getBytes(), Base64.DEFAULT));
                            }
                            onClickListener.onBookDetailsClickableStringClicked(scheme, uri, category, clicked);
                        }
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableStringBuilder.setSpan(
                        new ForegroundColorSpan(Data.getLinkColor(CCApplication.getAppContext())),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannableStringBuilder;
        }
        // An empty array gives an empty builder, without the trailing space.
        return new SpannableStringBuilder("");
    }

    /**
     * Base64 lets any characters in the category and value sit in the host and path of the URI.
     * displayedText goes into the HTML as it is.
     */
    private String buildUrl(String category, String clicked, String displayedText) {
        return "<a href=\"" + Data.formatString("ccil://%s/%s\">%s</a>",
                Base64.encodeToString(category.getBytes(), Base64.DEFAULT),
                Base64.encodeToString(clicked.getBytes(), Base64.DEFAULT),
                displayedText);
    }
}
