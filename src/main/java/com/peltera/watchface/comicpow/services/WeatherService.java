/*
 * Fetches the current weather off the main thread and stores it. onStartCommand reads the last
 * known location and the server on the main thread, then a new thread calls the server. The result
 * is posted back to the main looper, where it is written to "data", the widgets are redrawn, the
 * next alarm is armed CHECK_INTERVAL ahead and the service stops for that start id. Without a
 * location or a good answer nothing is stored or redrawn, but the alarm is still armed. The
 * destroyed flag keeps a late answer from acting after onDestroy.
 */
package com.peltera.watchface.comicpow.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.peltera.watchface.comicpow.R;
import com.peltera.watchface.comicpow.utils.PelteraData;
import com.peltera.watchface.comicpow.utils.Utils;
import com.peltera.watchface.comicpow.weather.OpenWeather.ConvertCondition;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Fetches the current weather for the device's last known location, stores it in PelteraData
 * "data", arms its next run and redraws the widgets. On any failure the stored values stay.
 */
public class WeatherService extends Service {
	private static final String TAG = "WeatherService";
	private static final String SHARED_PREF_NAME = "ComicPow_Prefs";
	/** 45 minutes between checks. */
	public static final long CHECK_INTERVAL = 2700000L;
	/**
	 * Posting here puts the storing, the redraw and stopSelf on the main thread, the same thread
	 * as onDestroy, so destroyed needs no locking.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean destroyed;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		final Location location = getLastLocation();
		// The "weatherServer" preference overrides the string resource; the tests point it at a
		// local stub.
		final String server = sharedPrefs.getString("weatherServer", getString(R.string.weather_server));
		final String appId = getString(R.string.weather_app_id);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With no location the network call is skipped and weather stays null.
				final int[] weather = location == null ? null : fetchWeather(server, appId, location);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// After onDestroy, for example after a "Stop" action, nothing is stored,
						// no alarm is armed and stopSelf is not called.
						if (destroyed) {
							return;
						}
						if (weather != null) {
							// The temperature stays in °F. The server's condition id is translated
							// by ConvertCondition, for example 601 becomes 16.
							new PelteraData(WeatherService.this, "data", "DATA_KEY_PLACEHOLDER").edit()
									.putInt("currentTemp", weather[0])
									.putInt("weatherCondition", ConvertCondition.ConvertConditionResult(weather[1]))
									.putLong("weatherLastChecked", System.currentTimeMillis())
									.commit();
							Utils.updateWidgets(WeatherService.this, sharedPrefs);
						}
						// This is armed on success and failure alike, so a check follows every 45
						// minutes.
						Utils.weatherServiceAction(WeatherService.this, "Start", CHECK_INTERVAL);
						// stopSelf(startId) stops only if no newer start has arrived, so an
						// overlapping run keeps the service until its own answer.
						stopSelf(startId);
					}
				});
			}
		}).start();
		// If the process is killed the service is not restarted; the alarm drives the next run.
		return START_NOT_STICKY;
	}

	/** The newest last known location of the enabled providers, or null. */
	private Location getLastLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// Only enabled providers are asked, and the fix with the latest time wins.
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// Without location permission this returns null, so no fetch happens.
			Log.e(TAG, "no location permission", e);
		}
		return best;
	}

	/** {temperature in whole °F, the server's condition id}, or null when there is no answer. */
	private static int[] fetchWeather(String server, String appId, Location location) {
		try {
			// units=imperial makes "temp" arrive in °F, and the app id is URL-encoded.
			URL url = new URL(server + "/data/2.5/weather?lat=" + location.getLatitude()
					+ "&lon=" + location.getLongitude() + "&units=imperial&appid=" + URLEncoder.encode(appId, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status other than 200 yields null, so the stored weather stays.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "weather server answered " + connection.getResponseCode());
					return null;
				}
				InputStream in = connection.getInputStream();
				// The "\\A" delimiter makes the Scanner return the whole body as one token. An
				// empty body throws NoSuchElementException, which is caught below.
				JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				// The value is rounded to whole degrees: 21.2 becomes 21.
				int temp = (int) Math.round(answer.getJSONObject("main").getDouble("temp"));
				// Only the first entry of the "weather" array is used.
				int id = answer.getJSONArray("weather").getJSONObject(0).getInt("id");
				return new int[]{temp, id};
			} finally {
				// The finally block disconnects on both the success and the non-200 path.
				connection.disconnect();
			}
		} catch (IOException | JSONException | RuntimeException e) {
			Log.e(TAG, "no weather", e);
			return null;
		}
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
