package com.peltera.watchface.comicpow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;

import com.peltera.watchface.comicpow.services.WeatherService;
import com.peltera.watchface.comicpow.widgets.ClockWidgetLarge;
import com.peltera.watchface.comicpow.widgets.ClockWidgetSmall;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;

import stubs.WeatherStub;

/**
 * Starts the app in its host: a phone in Paris at 57% battery, the weather stub as the weather
 * server, the weather and phone complications switched on. The launcher adds one large and one
 * small widget; their images are saved as target/widget-large.png and target/widget-small.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		HttpServer stub = WeatherStub.start(0, Paths.get("stubs/places.csv"));
		try {
			Host host = new Host();
			host.app.getSharedPreferences("ComicPow_Prefs", Context.MODE_PRIVATE).edit()
					.putBoolean("isWeatherSwitch", true)
					.putBoolean("isPhoneSwitch", true)
					.putString("weatherServer", "http://127.0.0.1:" + stub.getAddress().getPort())
					.commit();
			host.locate(48.85, 2.35);
			host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));

			int large = host.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
			int small = host.addWidget(ClockWidgetSmall.class, R.layout.widget_small);
			host.fireAlarms(WeatherService.class);
			save(host.widgetImage(large), "target/widget-large.png");
			save(host.widgetImage(small), "target/widget-small.png");
		} finally {
			stub.stop(0);
		}
	}

	private static void save(Bitmap image, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + path);
	}
}
