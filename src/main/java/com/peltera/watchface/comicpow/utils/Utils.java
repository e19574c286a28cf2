package com.peltera.watchface.comicpow.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.peltera.watchface.comicpow.R;
import com.peltera.watchface.comicpow.services.RefreshService;
import com.peltera.watchface.comicpow.services.WeatherService;
import com.peltera.watchface.comicpow.watchface.DrawWatchFace;
import com.peltera.watchface.comicpow.widgets.ClockWidgetLarge;
import com.peltera.watchface.comicpow.widgets.ClockWidgetSmall;

public class Utils {
	/** Face sizes in px; the widget image is 1.4 times the face. */
	private static final int LARGE_FACE_SIZE = 400;
	private static final int SMALL_FACE_SIZE = 240;

	/** The drawable fitted into a size-by-size square, keeping its aspect ratio. */
	public static Bitmap getBitmapFromResource(Resources resources, int id, float size) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
		float ratio = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
				Math.round(bitmap.getHeight() * ratio), true);
	}

	/** "Start" starts the refresh service; any other action stops it. */
	public static void refreshServiceAction(Context context, String action) {
		Intent intent = new Intent(context, RefreshService.class);
		if (action.equals("Start")) {
			context.startService(intent);
		} else {
			context.stopService(intent);
		}
	}

	/** "Start" arms the alarm that starts the weather service after delay ms; "Stop" stops it. */
	public static void weatherServiceAction(Context context, String action, long delay) {
		if (action.equals("Start")) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
					weatherAlarmIntent(context));
		} else if (action.equals("Stop")) {
			context.stopService(new Intent(context, WeatherService.class));
		}
	}

	public static void cancelWeatherAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(weatherAlarmIntent(context));
	}

	private static PendingIntent weatherAlarmIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** Ms until the time stored under key plus interval; 0 when never checked or overdue. */
	public static long timeToCheck(PelteraData data, String key, long interval) {
		long lastChecked = data.getLong(key, 0L);
		if (lastChecked == 0L) {
			return 0L;
		}
		return Math.max(0L, lastChecked + interval - System.currentTimeMillis());
	}

	/** True while either widget shows the face. */
	public static boolean isFaceActive(SharedPreferences sharedPrefs) {
		return sharedPrefs.getBoolean("isLargeWidgetActive", false)
				|| sharedPrefs.getBoolean("isSmallWidgetActive", false);
	}

	/** Draws the face for each active widget kind and pushes it to every widget of that kind. */
	public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
			pushFace(context, appWidgetManager, ClockWidgetLarge.class, R.layout.widget_large, LARGE_FACE_SIZE);
		}
		if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
			pushFace(context, appWidgetManager, ClockWidgetSmall.class, R.layout.widget_small, SMALL_FACE_SIZE);
		}
	}

	private static void pushFace(Context context, AppWidgetManager appWidgetManager, Class<?> provider,
			int layout, int size) {
		DrawWatchFace face = new DrawWatchFace(context, null, true, size);
		face.createWatchWidget();
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
		remoteViews.setImageViewBitmap(R.id.widget_image, face.getWidgetBitmap());
		appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)),
				remoteViews);
	}
}
