/*
 * Runs WeatherService against a local weather stub fed from stubs/places.csv, with the weather
 * complication switched on and the server preference pointed at the stub. One test checks that a
 * fired alarm stores the temperature, condition and check time in "data", arms the next run 45
 * minutes on, and changes the weather area of the large widget. Another checks that a missing
 * location or a failing call keeps the stored weather. A third checks the arithmetic of
 * Utils.timeToCheck.
 */
package com.peltera.watchface.comicpow.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.peltera.watchface.comicpow.Host;
import com.peltera.watchface.comicpow.R;
import com.peltera.watchface.comicpow.utils.PelteraData;
import com.peltera.watchface.comicpow.utils.Utils;
import com.peltera.watchface.comicpow.widgets.ClockWidgetLarge;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Paths;

import stubs.WeatherStub;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
	private final Host host = new Host();
	private final SharedPreferences prefs = host.app.getSharedPreferences("ComicPow_Prefs", Context.MODE_PRIVATE);
	private final SharedPreferences data = host.app.getSharedPreferences("data", Context.MODE_PRIVATE);
	private HttpServer stub;

	@Before
	public void startStub() throws IOException {
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		stub = WeatherStub.start(0, Paths.get("stubs/places.csv"));
		prefs.edit().putBoolean("isWeatherSwitch", true)
				.putString("weatherServer", "http://127.0.0.1:" + stub.getAddress().getPort()).commit();
	}

	@After
	public void stopStub() {
		stub.stop(0);
	}

	private long nextAlarmIn() {
		AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// The asserts compare exact values, so they rely on the emulated elapsed clock standing
		// still between arming and reading.
		return shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
	}

	@Test
	public void alarmFetchesStoresAndShowsTheWeather() throws InterruptedException {
		host.locate(59.0, 10.0);
		int id = host.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
		Bitmap noWeather = host.widgetImage(id);
		// Adding the widget must arm a weather alarm due at once, since nothing was checked
		// before.
		assertEquals(0, nextAlarmIn());

		host.fireAlarms(WeatherService.class);
		// Oslo in the stub: -6 °C is 21.2 °F, condition 601 (snow) is the face's 16.
		assertEquals(21, data.getInt("currentTemp", 0));
		assertEquals(16, data.getInt("weatherCondition", -1));
		// Wall-clock time within a 5 s tolerance.
		assertEquals(System.currentTimeMillis(), data.getLong("weatherLastChecked", 0), 5000);
		assertEquals(2700000L, nextAlarmIn());
		Bitmap celsius = host.widgetImage(id);
		// The weather area is the box 50% to 75% across and 75% to 90% down.
		assertTrue(Host.differs(noWeather, celsius, 0.5f, 0.75f, 0.75f, 0.9f));

		// With isCelciusRadio off, an update broadcast redraws the temperature, and the same box
		// must change again.
		prefs.edit().putBoolean("isCelciusRadio", false).commit();
		host.send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ClockWidgetLarge.class);
		assertTrue(Host.differs(celsius, host.widgetImage(id), 0.5f, 0.75f, 0.75f, 0.9f));
	}

	@Test
	public void noLocationOrARefusedCallKeepsTheLastWeather() throws InterruptedException {
		// Seeded values; the first alarm fires with no location, so nothing is fetched.
		data.edit().putInt("currentTemp", 50).putInt("weatherCondition", 32).putLong("weatherLastChecked", 1000L).commit();
		host.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
		host.fireAlarms(WeatherService.class);

		host.locate(48.85, 2.35);
		// Appending a path the stub does not serve makes the call fail.
		prefs.edit().putString("weatherServer", "http://127.0.0.1:" + stub.getAddress().getPort() + "/missing").commit();
		host.fireAlarms(WeatherService.class);

		assertEquals(50, data.getInt("currentTemp", 0));
		assertEquals(32, data.getInt("weatherCondition", -1));
		assertEquals(1000L, data.getLong("weatherLastChecked", 0));
		// The alarm is re-armed even after both failures.
		assertEquals(2700000L, nextAlarmIn());
	}

	@Test
	public void timeToCheckCountsFromTheLastCheck() {
		PelteraData pelteraData = new PelteraData(host.app, "data", "key");
		// With no stored check the method returns 0, meaning check now.
		assertEquals(0, Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
		data.edit().putLong("weatherLastChecked", System.currentTimeMillis() - 600000L).commit();
		// Checked 10 minutes ago: 2700000 - 600000 = 2100000 ms remain, within 5 s.
		assertEquals(2100000L, Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L), 5000);
		data.edit().putLong("weatherLastChecked", System.currentTimeMillis() - 3000000L).commit();
		// 50 minutes ago is past the 45-minute interval, and Math.max clamps the result to 0.
		assertEquals(0, Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
	}
}
