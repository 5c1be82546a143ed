/*
 * Sorts string lists and arrays with one collator for the default locale at primary strength,
 * created on first use and then reused by every call.
 */
package com.torbeto.cclibrary.LocalData.Books;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CollectionSorter {

    private static RuleBasedCollator collator;

    public static RuleBasedCollator getCollator()
    {
        if (collator == null) {
            collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);
        }
        return collator;
    }

    public static String [] getSortedCollectionAsStrings(List<String> collection)
    {
        // Sorts the caller's list in place before copying it out; the stable sort keeps strings
        // equal at primary strength in input order.
        Collections.sort(collection, getCollator());
        return collection.toArray(new String [collection.size()]);
    }

    public static String [] sortArray(String [] array)
    {
        // Copies first, so the passed array keeps its order.
        ArrayList<String> l = new ArrayList<String>();
        Collections.addAll(l, array);
        Collections.sort(l, getCollator());
        return l.toArray(new String [l.size()]);
    }

    public static void sortList(List<String> list)
    {
        Collections.sort(list,getCollator());
    }

}
