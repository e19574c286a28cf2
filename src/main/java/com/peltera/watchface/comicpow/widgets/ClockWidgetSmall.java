/*
 * App widget provider for the small clock. It follows the same steps as the large widget but keeps
 * its own isSmallWidgetActive flag in ComicPow_Prefs. Enable and update set the flag and redraw
 * through Utils.updateWidgets. Enable also starts the refresh service, and it starts the weather
 * service when the weather switch is on. Disable clears the flag and passes an empty refresh
 * action. Only when the face is inactive does it stop the weather service and cancel its alarm.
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

/**
 * The Small AppWidget
 *
 */
public class ClockWidgetSmall extends AppWidgetProvider {
	static final String UPDATE_TIME = "com.peltera.watchface.comicpow.WIDGET_UPDATE";
	private final String TAG = "ClockWidgetSmall";	
	private final String SHARED_PREF_NAME = "ComicPow_Prefs";		
	/**
	 * Static, so they are shared across instances and overwritten at the start of every callback.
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
		// commit() stores the flag synchronously, before the service calls and redraw read the
		// preferences.
		prefEditor.putBoolean("isSmallWidgetActive", true).commit();

		// The store gives timeToCheck the weatherLastChecked value, which is combined with
		// WeatherService.CHECK_INTERVAL for weatherServiceAction.
		pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
		Utils.refreshServiceAction(context, "Start");
		if(sharedPrefs.getBoolean("isWeatherSwitch",false)){
			// Unlike the large widget, this branch does not log.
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
		prefEditor.putBoolean("isSmallWidgetActive", false).commit();

		pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
		Utils.refreshServiceAction(context.getApplicationContext(), "");
		// The weather service and alarm are left running while isFaceActive reports the face
		// active.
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
		// Each update marks the small widget active again before redrawing.
		prefEditor.putBoolean("isSmallWidgetActive", true).commit();

		Utils.updateWidgets(context, sharedPrefs);	
	}	
}
