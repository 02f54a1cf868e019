/*
 * Orders strings after trimming both. Empty strings come first and umlauts are folded to their
 * base letters. One leading symbol is ignored, leading numbers are compared by value, and the rest
 * is compared without regard to case.
 */
package de.mirorix.utils;

import java.util.Comparator;

public class StringAlphabetComparator implements Comparator<String> {

    @Override
    public int compare(String title1, String title2) {
        int result = 0;
        title1 = title1.trim();
        title2 = title2.trim();
        if (!(title1.length() == 0 && title2.length() == 0)) {
            if (title1.length() == 0) {
                result = -1;
            } else if (title2.length() == 0) {
                result = 1;
            } else {

                // Folding makes Ärger sort with Arger among the A words instead of after Z, where
                // its character code would put it.
                title1 = title1.replace('Ü', 'U');
                title2 = title2.replace('Ü', 'U');
                title1 = title1.replace('ü', 'u');
                title2 = title2.replace('ü', 'u');
                title1 = title1.replace('Ö', 'O');
                title2 = title2.replace('Ö', 'O');
                title1 = title1.replace('ö', 'o');
                title2 = title2.replace('ö', 'o');
                title1 = title1.replace('Ä', 'A');
                title2 = title2.replace('Ä', 'A');
                title1 = title1.replace('ä', 'a');
                title2 = title2.replace('ä', 'a');
                // Drops only one leading char that is neither letter nor digit, and only if more
                // remains, so "(Alm)" compares as Alm) and a lone "-" stays as it is.
                if (!Character.isLetterOrDigit(title1.charAt(0))) {
                    if (title1.length() > 1) {
                        title1 = title1.substring(1, title1.length());
                    }
                }
                if (!Character.isLetterOrDigit(title2.charAt(0))) {
                    if (title2.length() > 1) {
                        title2 = title2.substring(1, title2.length());
                    }
                }
                // Für Zahlenlisten
                if (Character.isDigit(title1.charAt(0)) && Character.isDigit(title2.charAt(0))) {
                    StringBuffer digits1 = new StringBuffer();
                    StringBuffer digits2 = new StringBuffer();
                    int i;
                    for (i = 0; i < title1.length() && Character.isDigit(title1.charAt(i)); i++) {
                        digits1.append(title1.charAt(i));
                    }
                    int j;
                    for (j = 0; j < title2.length() && Character.isDigit(title2.charAt(j)); j++) {
                        digits2.append(title2.charAt(j));
                    }
                    // Digit runs are compared as ints, so "9 Hütte" sorts before "10 Alm", which a
                    // plain comparison would reverse. Equal values, as in 2a and 02b, fall through
                    // to comparing the remainders a and b. A run beyond int range throws
                    // NumberFormatException.
                    if (Integer.parseInt(digits1.toString()) < Integer.parseInt(digits2.toString())) {
                        return -1;
                    }
                    if (Integer.parseInt(digits1.toString()) > Integer.parseInt(digits2.toString())) {
                        return 1;
                    }
                    title1 = title1.substring(i, title1.length());
                    title2 = title2.substring(j, title2.length());
                }
                result = title1.compareToIgnoreCase(title2);
            }
        }

        return result;
    }

}
