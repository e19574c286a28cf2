/*
 * Robolectric tests of the widget lifecycle with weather turned on. Adding a widget must set its
 * active flag in prefs, give an image, start RefreshService and leave one alarm scheduled.
 * Removing widgets is then checked for which of these stay: the service stops once the large
 * widget goes, but the alarm is only cancelled when no small widget is left.
 */
package com.peltera.watchface.comicpow.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.peltera.watchface.comicpow.Host;
import com.peltera.watchface.comicpow.R;
import com.peltera.watchface.comicpow.services.RefreshService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {
	private final Host host = new Host();
	private final SharedPreferences prefs = host.app.getSharedPreferences("ComicPow_Prefs", Context.MODE_PRIVATE);

	private int scheduledAlarms() {
		// Counts alarms through the Robolectric shadow of AlarmManager, since a real alarm cannot
		// be inspected.
		return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	@Test
	public void largeWidgetShowsTheFaceAndKeepsWeatherForTheSmallOne() {
		// The weather switch must be on before the widget is added, or the service and alarm
		// checks below have nothing to find.
		prefs.edit().putBoolean("isWeatherSwitch", true).commit();
		int large = host.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
		assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
		assertNotNull(host.widgetImage(large));
		assertTrue(host.isRunning(RefreshService.class));
		assertEquals(1, scheduledAlarms());

		// A small widget is added first so that removing the large one leaves a widget behind.
		host.addWidget(ClockWidgetSmall.class, R.layout.widget_small);
		host.removeLastWidget(ClockWidgetLarge.class);
		assertFalse(prefs.getBoolean("isLargeWidgetActive", true));
		assertFalse(host.isRunning(RefreshService.class));
		// The remaining small widget keeps the single alarm even though the service has stopped.
		assertEquals(1, scheduledAlarms());
	}

	@Test
	public void smallWidgetRemovedLastStopsTheWeather() {
		prefs.edit().putBoolean("isWeatherSwitch", true).commit();
		int small = host.addWidget(ClockWidgetSmall.class, R.layout.widget_small);
		assertTrue(prefs.getBoolean("isSmallWidgetActive", false));
		assertNotNull(host.widgetImage(small));
		assertTrue(host.isRunning(RefreshService.class));
		assertEquals(1, scheduledAlarms());

		host.removeLastWidget(ClockWidgetSmall.class);
		assertFalse(prefs.getBoolean("isSmallWidgetActive", true));
		assertFalse(host.isRunning(RefreshService.class));
		// With no widget left, the alarm count drops to zero as well.
		assertEquals(0, scheduledAlarms());
	}
}
