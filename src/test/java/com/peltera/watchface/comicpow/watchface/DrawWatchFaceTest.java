/*
 * Exercises DrawWatchFace as a preview, a widget and a wallpaper. Preview frames are read from an
 * ImageView after the main looper has run. Zone changes are made by setting the default zone and
 * then sending ACTION_TIMEZONE_CHANGED. Pictures are compared in fractional boxes with
 * Host.differs. Since the tests change the process-wide default zone, it is restored after each
 * one.
 */
package com.peltera.watchface.comicpow.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.comicpow.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test is constructed, so restoreZone can put it back.
	 */
	private final TimeZone deviceZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(deviceZone);
	}

	private Bitmap frame(ImageView view) {
		// Idling 100 ms lets posted redraws run before reading. The copy keeps this frame fixed
		// for later comparison.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((BitmapDrawable) view.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
	}

	private void changeZone(String zone) {
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
	}

	/** Runs createWatch's background setup and its step on the main thread. */
	private DrawWatchFace createWatch(ImageView view, boolean isWidget) throws InterruptedException {
		DrawWatchFace face = new DrawWatchFace(context, view, isWidget, 300);
		face.createWatch();
		// Polls for at most 500 × 10 ms = 5 s, idling the main looper so the step posted back from
		// the background can run.
		for (int i = 0; i < 500 && !face.isWatchfaceReady(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return face;
	}

	@Test
	public void previewFillsTheImageViewAndFollowsTheTimeZone() throws InterruptedException {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		ImageView view = new ImageView(context);
		DrawWatchFace face = createWatch(view, false);
		Bitmap gmt = frame(view);
		assertEquals(300, gmt.getWidth());
		// The corner stays transparent while the centre is drawn.
		assertEquals(0, gmt.getPixel(2, 2));
		assertNotEquals(0, gmt.getPixel(150, 150));

		changeZone("GMT+05:30");
		Bitmap india = frame(view);
		// Moving the zone 5 h 30 min must change the middle band, 40% to 60% down.
		assertTrue(Host.differs(gmt, india, 0.2f, 0.4f, 0.8f, 0.6f));

		face.endWatchRefresh();
		face.onVisibilityChanged(false);
		// Once refresh has ended and the face is hidden, no receiver for zone changes may remain
		// registered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).isEmpty());
	}

	@Test
	public void setupInTheBackgroundAlsoServesAWidget() throws InterruptedException {
		// The widget image is 1.4 times the face size: 300 × 1.4 = 420.
		assertEquals(420, createWatch(null, true).getWidgetBitmap().getWidth());
	}

	/** Robolectric's clock stands behind System.currentTimeMillis only in the classes it instruments. */
	@Test
	@Config(instrumentedPackages = "com.peltera.watchface.comicpow.watchface")
	public void dateSlotTurnsOverAtMidnightWithTheDigitalClockOff() throws InterruptedException {
		// GMT keeps the day boundary independent of the machine's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		context.getSharedPreferences("ComicPow_Prefs", Context.MODE_PRIVATE).edit().putBoolean("isDigitalSwitch", false).commit();
		ImageView view = new ImageView(context);
		DrawWatchFace face = createWatch(view, false);
		face.endWatchRefresh();
		Bitmap today = frame(view);
		// Advancing the emulated clock a full day guarantees a new date, whatever time the test
		// starts.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		face.onDraw();
		// The date slot is the box 82% to 94% across and 63% to 71% down.
		assertTrue(Host.differs(today, frame(view), 0.82f, 0.63f, 0.94f, 0.71f));
	}

	/** The row of the centre of what is drawn in the wallpaper's middle column. */
	private int faceRowOnWallpaper(int placement) {
		context.getSharedPreferences("ComicPow_Prefs", Context.MODE_PRIVATE).edit().putInt("wallpaperPlacement", placement).commit();
		DrawWatchFace face = new DrawWatchFace(context, null, false, 300);
		// The face is prepared without an ImageView before being drawn onto a 1000 × 2000 canvas.
		face.resetEverything();
		face.onDraw();
		Bitmap wallpaper = Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888);
		face.setLiveWallpaper(new Canvas(wallpaper), 100);
		int top = -1;
		int bottom = -1;
		for (int y = 0; y < wallpaper.getHeight(); y++) {
			// The middle column x = 500 is scanned; the first and last non-transparent rows bound
			// the drawn frame.
			if (Color.alpha(wallpaper.getPixel(500, y)) != 0) {
				top = top < 0 ? y : top;
				bottom = y;
			}
		}
		return (top + bottom) / 2;
	}

	@Test
	public void wallpaperPlacesTheFrameByPlacement() {
		// The 444 px frame's top edge 2.5% down for placement 2; its bottom edge at 66% for 3, at 86% otherwise.
		assertEquals(50 + 222, faceRowOnWallpaper(2), 1);
		assertEquals(1320 - 222, faceRowOnWallpaper(3), 1);
		// Placement 1 takes the "otherwise" case: 86% of 2000 is 1720, less half of 444. A
		// tolerance of 1 absorbs rounding.
		assertEquals(1720 - 222, faceRowOnWallpaper(1), 1);
	}
}
