/*
 * Prints, for each of three locales, how the titles in initial sort under a primary-strength
 * collator and how they group by first letter. Each doOneExample call builds its own collator and
 * lists, so the runs share only the initial array. Output is the sorted list with sorted and
 * original positions, then one line per run of titles whose first collation element matches.
 */
package com.torbeto.cclibrary.LocalData.Books;

import java.text.CollationElementIterator;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class CharTest {

    static String [] initial = {
            "calibre Quick Start Guide"
            ,"\ufffd 4th Wish"
            ,"Aesop's Fables"
            ,"\ufffdesop's Fables"
            ,"Collected Poems"
            ,"Chicory for all"
            ,"Dracula"
            ,"Game"
            ,"gAme"
            ,"Game of Thrones 4-Book Bundle, A"
            ,"Midsummer Night's Dream, A"
            ,"Sense and Sensibility"
            ,"\ufffdtep\ufffdnek, Petr"
            ,"Sawyer, Peter"
            ,"Suvlover, Charles"
            ,"Zebra, A"
            ,"Everyman's Dream"
            ,"cote"
            ,"cot\ufffd"
            ,"c\ufffdte"
    };

    static void doOneExample(String locale)
    {
        System.out.println("\n=== Locale "+locale+" ===");
        RuleBasedCollator c = (RuleBasedCollator) Collator.getInstance(new Locale(locale));
        // Primary strength compares base letters only, so titles differing just in case, such as
        // Game and gAme, compare equal and keep their input order in the stable sort.
        c.setStrength(Collator.PRIMARY);
        ArrayList<String> sortedStrings = new ArrayList<String>();
        ArrayList<String> originalStrings = new ArrayList<String>();
        for (String s : initial)
        {
            sortedStrings.add(s);
            originalStrings.add(s);
        }

        System.out.println("Sorted strings:");
        Collections.sort(sortedStrings,c);
        for (String s : sortedStrings)
            System.out.println(s+" (index "+sortedStrings.indexOf(s)+", orig index "+originalStrings.indexOf(s)+")");

        // One group of consecutive sorted titles: inclusive first and last indices, and how many
        // leading characters produced the first collation element.
        class LetterLookup
        {
            int firstIndex;
            int lastIndex;
            int letterLength;
        }
        ArrayList<LetterLookup> firstLetters = new ArrayList<LetterLookup>();

        int previousValue = 0;
        int index = 0;
        for (String s : sortedStrings)
        {

            CollationElementIterator cei = c.getCollationElementIterator(s);
            int icei = cei.next();
            // A new group starts whenever a title's first collation element differs from the
            // previous title's; the whole element value is compared.
            if (icei != previousValue)
            {
                if (firstLetters.size() > 0)
                    firstLetters.get(firstLetters.size()-1).lastIndex=index-1;
                LetterLookup ll = new LetterLookup();
                ll.firstIndex = index;
                // After one call to next, getOffset is the index just past the characters
                // consumed, e.g. 1 for Dracula, or 2 when the collator reads two letters as one
                // unit.
                ll.letterLength = cei.getOffset();
                firstLetters.add(ll);
                previousValue = icei;
            }
            ++index;
        }

        // Closes the last group, which the loop leaves open; this needs at least one title.
        firstLetters.get(firstLetters.size()-1).lastIndex=index-1;

        System.out.println("\nUnique First Letters");
        for (LetterLookup ll : firstLetters)
        {
            String s = sortedStrings.get(ll.firstIndex);
            System.out.printf("letter %s: start index %d (%s): end index %d (%s)\n",
                    s.substring(0, ll.letterLength).toUpperCase(),
                    ll.firstIndex, sortedStrings.get(ll.firstIndex),ll.lastIndex, sortedStrings.get(ll.lastIndex));
        }
    }

    public static void main (String [] args)
    {
        doOneExample("cs");
        doOneExample("no");
        doOneExample("fr");
    }
}
