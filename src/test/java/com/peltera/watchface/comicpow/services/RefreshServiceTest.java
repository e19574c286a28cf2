/*
 * Drives RefreshService through Host, which starts and stops services as the system would. Placing
 * a large widget should start the redraws, and battery and minute broadcasts should then store the
 * battery text and push new images. After the last widget is removed, a tick must leave the image
 * untouched.
 */
package com.peltera.watchface.comicpow.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.BatteryManager;

import com.peltera.watchface.comicpow.Host;
import com.peltera.watchface.comicpow.R;
import com.peltera.watchface.comicpow.widgets.ClockWidgetLarge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshServiceTest {
	private final Host host = new Host();
	private final SharedPreferences prefs = host.app.getSharedPreferences("ComicPow_Prefs", Context.MODE_PRIVATE);

	/**
	 * Running the services after each broadcast lets posted work and any service start or stop
	 * settle before the asserts.
	 */
	private void broadcast(Intent intent) {
		host.app.sendBroadcast(intent);
		host.runServices();
	}

	private static Intent battery(int level, int scale) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
	}

	@Test
	public void widgetsFollowTheBatteryAndTheMinuteWhileTheWidgetIsPlaced() {
		prefs.edit().putBoolean("isPhoneSwitch", true).commit();
		int id = host.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
		Bitmap full = host.widgetImage(id);

		broadcast(battery(57, 100));
		assertEquals("57%", prefs.getString("phoneBattery", ""));
		Bitmap battery = host.widgetImage(id);
		// Only the box from 10% to 35% across and 20% to 35% down is compared; the battery change
		// must show there.
		assertTrue(Host.differs(full, battery, 0.1f, 0.2f, 0.35f, 0.35f));

		broadcast(new Intent(Intent.ACTION_TIME_TICK));
		Bitmap ticked = host.widgetImage(id);
		// This checks identity, not pixels: a new bitmap was pushed for the tick.
		assertNotSame(battery, ticked);

		host.removeLastWidget(ClockWidgetLarge.class);
		broadcast(new Intent(Intent.ACTION_TIME_TICK));
		// The same object means no redraw happened after the disabled broadcast.
		assertSame(ticked, host.widgetImage(id));
	}

	@Test
	public void batteryIsLevelOverScaleAndNeedsBoth() {
		host.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
		// 114 * 100 / 200 = 57, so the level is scaled rather than taken as a percent.
		broadcast(battery(114, 200));
		assertEquals("57%", prefs.getString("phoneBattery", ""));
		// A level without a scale reads the scale as -1, so the broadcast is dropped and "57%"
		// remains.
		broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30));
		assertEquals("57%", prefs.getString("phoneBattery", ""));
	}
}
