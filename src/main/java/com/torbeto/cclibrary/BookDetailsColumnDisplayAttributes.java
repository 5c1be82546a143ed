/*
 * Holds one book-details field: its key, plural and singular display names, and whether it may be
 * shown in book details. It is built either from literal strings or from string resource ids.
 */
package com.torbeto.cclibrary;

import android.content.Context;

public class BookDetailsColumnDisplayAttributes
{
    String  key;
    String  namePlural;
    String  nameSingular;
    boolean showInBookDetails;

    public BookDetailsColumnDisplayAttributes(String key, String namePlural, String nameSingular, boolean showInBookDetails)
    {
        this.key = key;
        this.namePlural = namePlural;
        this.nameSingular = nameSingular;
        this.showInBookDetails = showInBookDetails;
    }

    public BookDetailsColumnDisplayAttributes(Context context, int keyId, int namePluralId, int nameSingularId,
                                              boolean showInBookDetails)
    {
        this.key = context.getString(keyId);
        this.namePlural = context.getString(namePluralId);
        // A negative singular id means there is no singular form, so the plural is used for both.
        if (nameSingularId >= 0)
            this.nameSingular = context.getString(nameSingularId);
        else
            this.nameSingular = this.namePlural;
        this.showInBookDetails = showInBookDetails;
    }

    public String getKey() {return this.key;}
    public String getName() {return this.namePlural;}
    /**
     * Only a count of exactly 1 gives the singular; 0, negative and larger counts give the plural.
     */
    public String getName(int num) {if (num == 1) return nameSingular; else return namePlural;}
    public boolean showInBookDetails() {return this.showInBookDetails;}
}
