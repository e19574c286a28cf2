/*
 * Checks DateFormatter directly and through the face, under US English, so expected strings can be
 * built with SimpleDateFormat and Locale.US. Both sides format new Date() separately, so a run
 * that crosses midnight between them would fail.
 */
package com.peltera.watchface.comicpow.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.peltera.watchface.comicpow.watchface.DrawWatchFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DateFormatterTest {
	private static String today(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	@Test
	public void faceDateStringUsesTheDateFormatPref() {
		Context context = RuntimeEnvironment.getApplication();
		DrawWatchFace face = new DrawWatchFace(context, null, true, 300);
		face.createWatchWidget();
		face.setDateStrings();
		// With no "dateFormat" preference the face uses the default pattern 2 on one line: "EEEE"
		// and "d MMMM yyyy" joined by a space.
		assertEquals(today("EEEE d MMMM yyyy"), ReflectionHelpers.getField(face, "dateString1"));

		context.getSharedPreferences("ComicPow_Prefs", Context.MODE_PRIVATE).edit().putInt("dateFormat", 4).commit();
		face.setDateStrings();
		// Pattern 4 is "d" and "MMMM".
		assertEquals(today("d MMMM"), ReflectionHelpers.getField(face, "dateString1"));
	}

	@Test
	public void linesShortNamesAndUnknownFormats() {
		// Pattern 1 is shortened: "EEEE" becomes "EEE" and "MMMM" becomes "MMM", and two lines
		// stay apart.
		assertArrayEquals(new String[]{today("EEE"), today("MMM d")}, new DateFormatter(2, 1, true).getDateStringArray());
		// 9 here and -1 below fall outside 0 to 4, so both pick the default pattern 2.
		assertArrayEquals(new String[]{today("EEEE d MMMM yyyy")}, new DateFormatter(1, 9, false).getDateStringArray());
		assertArrayEquals(new String[]{today("EEEE d MMMM yyyy")}, new DateFormatter(1, -1, false).getDateStringArray());
	}
}
