package com.torbeto.cclibrary.LocalData.Books;

import java.text.CollationElementIterator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.List;

/** First letters by collation (see CharTest), so that a digraph such as Czech "Ch" stays one letter. */
public class C {

    private static String firstCollationElement(String s) {
        CollationElementIterator cei = CollectionSorter.getCollator().getCollationElementIterator(s);
        cei.next();
        return s.substring(0, Math.max(Math.min(cei.getOffset(), s.length()), Math.min(1, s.length())));
    }

    public static String getFirstLetter(String s) {
        if (s == null || s.length() == 0)
            return "";
        return firstCollationElement(s).toUpperCase();
    }

    /** The distinct first letters of the strings, in the case the strings have them. */
    public static List<String> getUniqueFirstLetters(ArrayList<String> strings) {
        RuleBasedCollator collator = CollectionSorter.getCollator();
        List<String> result = new ArrayList<>();
        for (String s : strings) {
            if (s == null || s.length() == 0)
                continue;
            String letter = firstCollationElement(s);
            boolean found = false;
            for (String l : result)
                if (collator.compare(l, letter) == 0) {
                    found = true;
                    break;
                }
            if (!found)
                result.add(letter);
        }
        return result;
    }
}
