/*
 * Orders JSON objects by their "title" for alphabetical lists. Titles are trimmed, German umlauts
 * are folded to their base letters, and one leading symbol is dropped before a case-insensitive
 * comparison. If both titles then start with digits, the leading numbers are compared as numbers
 * first.
 */
package de.mirorix.utils;

import java.util.Comparator;

import org.json.JSONObject;

@Deprecated
public class JSONAlphabetComparator implements Comparator<JSONObject> {

	@Override
	public int compare(JSONObject o1, JSONObject o2) {
		// optString gives an empty string when the title is missing, so such an object compares as
		// empty text.
		String first = o1.optString("title");
		String second = o2.optString("title");

		// trim surrounding whitespace
		first = first.trim();
		second = second.trim();

		// replace umlauts with their base letters
		first = first.replace('Ü', 'U');
		second = second.replace('Ü', 'U');
		first = first.replace('ü', 'u');
		second = second.replace('ü', 'u');
		first = first.replace('Ö', 'O');
		second = second.replace('Ö', 'O');
		first = first.replace('ö', 'o');
		second = second.replace('ö', 'o');
		first = first.replace('Ä', 'A');
		second = second.replace('Ä', 'A');
		first = first.replace('ä', 'a');
		second = second.replace('ä', 'a');

		// drop a leading non-alphanumeric char (e.g. + or -); an empty title has none
		if (first.length() > 0 && !Character.isLetterOrDigit(first.charAt(0))) {
			first = first.substring(1, first.length());
		}
		if (second.length() > 0 && !Character.isLetterOrDigit(second.charAt(0))) {
			second = second.substring(1, second.length());
		}

		// compare on numbers if present
		if (first.length() > 0 && second.length() > 0 && Character.isDigit(first.charAt(0))
				&& Character.isDigit(second.charAt(0))) {
			// collect the leading digits
			StringBuffer firstInt = new StringBuffer();
			StringBuffer secondInt = new StringBuffer();
			int i = 0;
			for (i = 0; i < first.length()
					&& Character.isDigit(first.charAt(i)); i++) {
				firstInt.append(first.charAt(i));
			}
			int j = 0;
			for (j = 0; j < second.length()
					&& Character.isDigit(second.charAt(j)); j++) {
				secondInt.append(second.charAt(j));
			}

			// compare both numbers
			if (Integer.parseInt(firstInt.toString()) < Integer
					.parseInt(secondInt.toString())) {
				return -1;
			}
			if (Integer.parseInt(firstInt.toString()) > Integer
					.parseInt(secondInt.toString())) {
				return 1;
			}
			
			first = first.substring(i, first.length());
			second = second.substring(j, second.length());
		}

		return first.compareToIgnoreCase(second);
	}
}
