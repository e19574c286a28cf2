/*
 * Keeps the widgets current while the service is alive. A receiver is registered in onCreate and
 * unregistered in onDestroy, and it hears the minute tick and battery changes; each one redraws
 * the widgets through Utils.updateWidgets. A battery change first stores the phone's charge as a
 * percentage string in "ComicPow_Prefs", which that same redraw then reads. START_STICKY asks the
 * system to recreate the service if it is killed, and binding is refused.
 */
package com.peltera.watchface.comicpow.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.comicpow.utils.Utils;

/**
 * While it runs, the widgets are redrawn every minute, and the phone's battery is stored as
 * "phoneBattery" for the phone complication.
 */
public class RefreshService extends Service {
	private final String SHARED_PREF_NAME = "ComicPow_Prefs";

	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// A missing extra reads as -1, and a zero scale would divide by zero. Such a
				// broadcast is dropped and the widgets are not redrawn either.
				if (level < 0 || scale <= 0) {
					return;
				}
				// Integer division rounds down: level 114 over scale 200 gives 11400 / 200 = 57,
				// stored as "57%".
				sharedPrefs.edit().putString("phoneBattery", (level * 100 / scale) + "%").commit();
			}
			Utils.updateWidgets(RefreshService.this, sharedPrefs);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery intent reaches the
		// receiver as soon as it is registered. The charge is stored and the widgets drawn right
		// at start.
		registerReceiver(refreshReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Without this, ticks would keep redrawing the widgets after the service is stopped, and
		// the receiver would leak.
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
