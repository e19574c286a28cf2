package com.peltera.watchface.comicpow.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date in the device locale, in one of a fixed list of patterns, each given as the part
 * for the first line and the part for the second. With one line both parts share it.
 */
public class DateFormatter {
	private static final String[][] PATTERNS = {
			{"EEEE", "d MMMM"},
			{"EEEE", "MMMM d"},
			{"EEEE", "d MMMM yyyy"},
			{"EEEE", "MMMM d, yyyy"},
			{"d", "MMMM"},
	};
	private static final int DEFAULT_FORMAT = 2;
	private final int dateLines;
	private final String[] pattern;
	private final boolean isAbrev;

	public DateFormatter(int dateLines, int dateFormat, boolean isAbrev) {
		this.dateLines = dateLines;
		this.pattern = PATTERNS[dateFormat >= 0 && dateFormat < PATTERNS.length ? dateFormat : DEFAULT_FORMAT];
		this.isAbrev = isAbrev;
	}

	public String[] getDateStringArray() {
		Date today = new Date();
		String[] parts = new String[pattern.length];
		for (int i = 0; i < pattern.length; i++) {
			// Short names: "EEE" and "MMM" instead of "EEEE" and "MMMM".
			String part = isAbrev ? pattern[i].replace("EEEE", "EEE").replace("MMMM", "MMM") : pattern[i];
			parts[i] = new SimpleDateFormat(part, Locale.getDefault()).format(today);
		}
		if (dateLines >= 2) {
			return parts;
		}
		return new String[]{parts[0] + " " + parts[1]};
	}
}
