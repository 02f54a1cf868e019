/*
 * Orders tours and POIs by title. Null titles come first, then empty ones. The rest are trimmed,
 * lose one leading double quote, have umlauts folded and leading numbers compared by value, and
 * are then compared by a German collator that ignores case.
 */
package de.mirorix.utils;

import de.mirorix.objects.TourOrPoi;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares {@link TourOrPoi} objects alphabetically.
 * 
 * @see Comparable
 */
public class TourOrPoiAlphabetComparator implements Comparator<TourOrPoi> {

	/**
	 * Created on first use and kept for later calls on this instance.
	 */
	private Collator collator;

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		int result = 0;
		final String title1 = object1.getTitle();
		final String title2 = object2.getTitle();
		if (!(title1 == null && title2 == null)) {
			if (title1 == null) {
				result = -1;
			} else if (title2 == null) {
				result = 1;
			} else if (title1.length() == 0 && title2.length() == 0) {
				result = 0;
			} else if (title1.length() == 0) {
				result = -1;
			} else if (title2.length() == 0) {
				result = 1;
			} else {
				String str1 = title1.trim();
				String str2 = title2.trim();
				// One leading double quote is ignored, so quoted titles sort by their first word.
				// A title of blanks is empty once trimmed.
				if (str1.length() > 1 && str1.charAt(0) == '"') {
					str1 = str1.substring(1, str1.length());
				}
				if (str2.length() > 1 && str2.charAt(0) == '"') {
					str2 = str2.substring(1, str2.length());
				}
				if (collator == null) {
					collator = Collator.getInstance(Locale.GERMAN);
					// ignore case
					collator.setStrength(Collator.SECONDARY);
				}
				// Umlauts are folded before collation, so Ü and U compare equal here even though
				// the collator would tell them apart at secondary strength.
				str1 = str1.replace('Ü', 'U');
				str2 = str2.replace('Ü', 'U');
				str1 = str1.replace('ü', 'u');
				str2 = str2.replace('ü', 'u');
				str1 = str1.replace('Ö', 'O');
				str2 = str2.replace('Ö', 'O');
				str1 = str1.replace('ö', 'o');
				str2 = str2.replace('ö', 'o');
				str1 = str1.replace('Ä', 'A');
				str2 = str2.replace('Ä', 'A');
				str1 = str1.replace('ä', 'a');
				str2 = str2.replace('ä', 'a');
				// The length checks matter because trimming can leave an empty string. As in
				// StringAlphabetComparator, 9 sorts before 10, and equal numbers fall through to
				// the remainders. A digit run beyond int range throws NumberFormatException.
				if (str1.length() > 0 && str2.length() > 0 && Character.isDigit(str1.charAt(0)) && Character.isDigit(str2.charAt(0))) {
					StringBuffer digits1 = new StringBuffer();
					StringBuffer digits2 = new StringBuffer();
					int i;
					int length1 = str1.length();
					for (i = 0; i < length1 && Character.isDigit(str1.charAt(i)); i++) {
						digits1.append(str1.charAt(i));
					}
					int j;
					int length2 = str2.length();
					for (j = 0; j < length2 && Character.isDigit(str2.charAt(j)); j++) {
						digits2.append(str2.charAt(j));
					}
					if (Integer.parseInt(digits1.toString()) < Integer.parseInt(digits2.toString())) {
						return -1;
					} else if (Integer.parseInt(digits1.toString()) > Integer.parseInt(digits2.toString())) {
						return 1;
					}
					str1 = str1.substring(i, str1.length());
					str2 = str2.substring(j, str2.length());
				}
				result = collator.compare(str1, str2);
			}
		}
		return result;

	}

}
