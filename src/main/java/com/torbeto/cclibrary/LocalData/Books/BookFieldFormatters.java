/*
 * Turns one standard book field, named by its internal key, into display text for the book list.
 * The key is compared against resource strings in a fixed order, and the first match picks the
 * getter and the date format. Missing values and unknown keys give an empty Spanned rather than
 * null.
 */
package com.torbeto.cclibrary.LocalData.Books;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;

/** Formats a standard (non-custom) field of a book for the book list's display boxes. */
public class BookFieldFormatters {

    /**
     * pubdateFormat applies only to the publication date; dateFormat applies to the calibre date
     * and to the companion's own dates.
     */
    public static Spanned formatField(String fieldName, BookBase book, String pubdateFormat, String dateFormat) {
        Context c = CCApplication.getAppContext();
        String value;
        // Keys come from string resources, so they are read from the application context on every
        // call.
        if (fieldName.equals(c.getString(R.string.internalKeyTitle)))
            value = book.getTitle();
        else if (fieldName.equals(c.getString(R.string.internalKeyAuthors)))
            value = book.getAuthorsConcatenated();
        else if (fieldName.equals(c.getString(R.string.internalKeySeries)))
            value = book.getFormattedSeries();
        else if (fieldName.equals(c.getString(R.string.internalKeyTags)))
            value = TextUtils.join(", ", book.getTags());
        else if (fieldName.equals(c.getString(R.string.internalKeyPublisher)))
            value = book.getPublisher();
        else if (fieldName.equals(c.getString(R.string.internalKeyLanguages)))
            value = TextUtils.join(", ", book.getLanguages());
        else if (fieldName.equals(c.getString(R.string.internalKeyFormats)))
            value = book.getListOfFormats();
        else if (fieldName.equals(c.getString(R.string.internalKeyRating)))
            value = (book.getRating() > 0) ? String.valueOf(book.getRating() / 2) : "";
        else if (fieldName.equals(c.getString(R.string.internalKeyIsRead))) {
            // An unknown read state shows as empty rather than as "no".
            Boolean isRead = book.getIsRead();
            value = (isRead == null) ? "" : c.getString(isRead ? R.string.yes : R.string.no);
        } else if (fieldName.equals(c.getString(R.string.internalKeyDatePublished)))
            value = BookBase.formatDate(book.getPublicationDate(), pubdateFormat);
        else if (fieldName.equals(c.getString(R.string.internalKeyDateCalibre)))
            value = BookBase.formatDate(book.getDate(), dateFormat);
        else if (fieldName.equals(c.getString(R.string.internalKeyDateAddedToCC)))
            value = book.formatCCDate(c, book.getDateAddedToCC(), dateFormat);
        else if (fieldName.equals(c.getString(R.string.internalKeyDateUpdatedCC)))
            value = book.formatCCDate(c, book.getDateCCMetadataChanged(), dateFormat);
        else if (fieldName.equals(c.getString(R.string.internalKeyDateAccessedCC)))
            value = book.formatCCDate(c, book.getAccessedDate(), dateFormat);
        else if (fieldName.equals(c.getString(R.string.internalKeyDateReadCC))
                || fieldName.equals(c.getString(R.string.internalKeyIsReadDate)))
            value = book.formatCCDate(c, book.getLastReadDate(), dateFormat);
        else
            value = null;
        // Never returns null, so callers can set the result on a view directly.
        return new SpannedString((value == null) ? "" : value);
    }
}
