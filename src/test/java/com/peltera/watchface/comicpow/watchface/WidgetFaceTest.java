/*
 * Robolectric tests that render the large clock widget and read single pixels of its image, to
 * check that values written to the shared prefs store change what is drawn. Each test writes
 * prefs, adds the widget through Host (which yields a first image), then rewrites prefs and calls
 * update() to get a redrawn image for the same id. facePixel addresses pixels in fractions of the
 * face, so the checks hold whatever bitmap size Host produces.
 */
package com.peltera.watchface.comicpow.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.peltera.watchface.comicpow.Host;
import com.peltera.watchface.comicpow.R;
import com.peltera.watchface.comicpow.widgets.ClockWidgetLarge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetFaceTest {
	/**
	 * JUnit builds a new instance for each test, so every test starts with its own Host.
	 */
	private final Host host = new Host();
	/**
	 * The tests steer the widget only through this named store, so the file name must match the
	 * one the widget reads.
	 */
	private final SharedPreferences prefs = host.app.getSharedPreferences("ComicPow_Prefs", Context.MODE_PRIVATE);

	/** The pixel at (x, y) of the face, given in fractions of the face; the face sits centred, 1/1.4 of the image. */
	private static int facePixel(Bitmap image, float x, float y) {
		// Example: a 280-pixel-wide image gives a 200-pixel face and an offset of 40, so (0.5,
		// 0.75) reads pixel (140, 190).
		float face = image.getWidth() / 1.4f;
		float offset = (image.getWidth() - face) / 2;
		// A negative fraction such as y = -0.1 lands in the margin above the face (20 in the
		// example), where the frame is drawn.
		return image.getPixel((int) (offset + x * face), (int) (offset + y * face));
	}

	private Bitmap update(int id) {
		// The broadcast goes to the provider class, not to one id, so the already added widget is
		// redrawn in place.
		host.send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ClockWidgetLarge.class);
		return host.widgetImage(id);
	}

	@Test
	public void widgetShowsFrameColoursAndTimeFormatFromThePrefs() {
		prefs.edit().putInt("widgetImage", 4).putInt("highlightColorPicker", 0xFF1E88E5).commit();
		int id = host.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
		Bitmap twelveHours = host.widgetImage(id);
		assertEquals(0xFFFFD54F, facePixel(twelveHours, 0.5f, -0.1f));
		assertEquals(0xFF1E88E5, facePixel(twelveHours, 0.5f, 0.75f));

		prefs.edit().putInt("widgetImage", 1).putBoolean("isArmyTimeSwitch", true).commit();
		Bitmap twentyFourHours = update(id);
		assertEquals(0xFF8D6E63, facePixel(twentyFourHours, 0.5f, -0.1f));
		// The 24-hour switch must change the image inside the region given to differs, not only
		// the frame.
		assertTrue(Host.differs(twelveHours, twentyFourHours, 0.3f, 0.35f, 0.7f, 0.6f));
	}

	@Test
	public void screenModesChangeTheLook() {
		int id = host.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
		int full = facePixel(host.widgetImage(id), 0.5f, 0.75f);
		// Ambient mode is switched on together with screen mode 2; mode 0 is then tried with
		// ambient still on.
		prefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 2).commit();
		int grey = facePixel(update(id), 0.5f, 0.75f);
		prefs.edit().putInt("screenMode", 0).commit();
		int outline = facePixel(update(id), 0.5f, 0.75f);
		assertEquals(0xFFE53935, full);
		assertEquals(0xFF757575, grey);
		// The outline mode is only required to differ from both other colours.
		assertTrue(outline != full && outline != grey);
	}

	@Test
	public void thirdPartyRecordNeedsAllSevenFields() {
		// The record has three underscore-separated fields, fewer than the seven the full record
		// has.
		prefs.edit().putBoolean("isThirdPartyCompDate", true).putString("COMPLICATION_DATE_DATA", "false_Hi_Owner").commit();
		int id = host.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
		// Left inside the date backdrop, beside its text.
		int shortRecord = facePixel(host.widgetImage(id), 0.83f, 0.68f);
		prefs.edit().putString("COMPLICATION_DATE_DATA", "false_Hi_Owner_-1_-1_-1_false").commit();
		int fullRecord = facePixel(update(id), 0.83f, 0.68f);
		// With the short record the point beside the date text does not show the backdrop colour,
		// while the seven-field record does.
		assertTrue(shortRecord != 0xFF283593);
		assertEquals(0xFF283593, fullRecord);
	}
}
