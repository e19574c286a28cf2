/*
 * App widget provider for the large clock. It keeps an isLargeWidgetActive flag in the
 * ComicPow_Prefs preferences and sets it on enable and on each update. On enable it also starts
 * the refresh service and, if the weather switch is on, the weather service. On disable it clears
 * the flag and passes an empty refresh action. It stops the weather service and cancels its alarm
 * only when the face is not active. Each callback ends with a redraw through Utils.updateWidgets,
 * except disable.
 */
package com.peltera.watchface.comicpow.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.comicpow.services.WeatherService;
import com.peltera.watchface.comicpow.utils.PelteraData;
import com.peltera.watchface.comicpow.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {
	static final String UPDATE_TIME = "com.peltera.watchface.comicpow.WIDGET_UPDATE";
	private final String TAG = "ClockWidgetLarge";
	private final String SHARED_PREF_NAME = "ComicPow_Prefs";
	/**
	 * Static, so all instances of this provider share them; each callback reassigns both before
	 * using them.
	 */
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences.Editor prefEditor;
	private PelteraData pelteraData;
	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled()");
		super.onEnabled(context);

		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		// commit() writes synchronously, so the flag is stored before the service calls and the
		// widget redraw below run.
		prefEditor.putBoolean("isLargeWidgetActive", true).commit();

		// timeToCheck reads weatherLastChecked from this store with WeatherService.CHECK_INTERVAL
		// to build the third argument of weatherServiceAction.
		pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
		Utils.refreshServiceAction(context, "Start");
		if(sharedPrefs.getBoolean("isWeatherSwitch",false)){
			Log.d(TAG, "isWeatherSwitch");
			// The weather service starts only when the weather switch is on.
			Utils.weatherServiceAction(context,"Start", Utils.timeToCheck(pelteraData,"weatherLastChecked",WeatherService.CHECK_INTERVAL));
		}
		Utils.updateWidgets(context, sharedPrefs);
	}

	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled()");
		super.onDisabled(context);

		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		prefEditor.putBoolean("isLargeWidgetActive", false).commit();

		// Stop the weather service only if the face is not active
		pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
		// The application context is used here, and the refresh action is an empty string rather
		// than Start.
		Utils.refreshServiceAction(context.getApplicationContext(), "");
		// isFaceActive reads the same preferences; if it returns true, the weather service and its
		// alarm keep running.
		if(!Utils.isFaceActive(sharedPrefs)){
			Utils.weatherServiceAction(context.getApplicationContext(),"Stop", Utils.timeToCheck(pelteraData,"weatherLastChecked",WeatherService.CHECK_INTERVAL));
			Utils.cancelWeatherAlarm(context.getApplicationContext());
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate()");

		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		// Each update sets the active flag to true again before redrawing.
		prefEditor.putBoolean("isLargeWidgetActive", true).commit();

		Utils.updateWidgets(context, sharedPrefs);
	}
}
