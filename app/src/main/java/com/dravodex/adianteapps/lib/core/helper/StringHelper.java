package com.dravodex.adianteapps.lib.core.helper;

import java.text.Normalizer;
import java.util.Locale;

/**
 * String helpers.
 */
public class StringHelper {

	/**
	 * A string of only whitespace is not empty by this check.
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Joins the lines of a text with the separator; lines are trimmed and blank ones left out.
	 */
	public static String mergeLinesWithSeparator(String text, String separator) {
		if (text == null) {
			return "";
		}
		StringBuilder merged = new StringBuilder();
		// \r\n comes first in the pattern so it counts as one break rather than two, which would
		// yield an empty line.
		for (String line : text.split("\r\n|\r|\n")) {
			String trimmed = line.trim();
			if (trimmed.length() > 0) {
				if (merged.length() > 0) {
					merged.append(separator);
				}
				merged.append(trimmed);
			}
		}
		return merged.toString();
	}

	/**
	 * Lowercase ASCII slug: accents dropped, every run of other characters becomes one "-", and
	 * none at either end. Never null.
	 */
	public static String slugify(String s) {
		if (s == null) {
			return "";
		}
		String ascii = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		// Locale.US keeps lowercasing stable in locales such as Turkish. "Ça va?" becomes "ca-va".
		return ascii.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
	}

}
