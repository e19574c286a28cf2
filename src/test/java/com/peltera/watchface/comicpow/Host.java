package com.peltera.watchface.comicpow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays the Android system's part around the app: the launcher adds and removes widgets, and
 * started services are created and run, stopped ones destroyed, as the system would.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	public Host() {
		// Granted at install, as for the manifest's target SDK.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** The device's last known location. */
	public void locate(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Binds the provider's first widget and sends it the broadcast the system sends on that first add. */
	public int addWidget(Class<?> provider, int layout) {
		@SuppressWarnings("unchecked")
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
				(Class<? extends android.appwidget.AppWidgetProvider>) provider, layout);
		send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, provider);
		return id;
	}

	/** The broadcast the system sends when the last widget of the provider is removed. */
	public void removeLastWidget(Class<?> provider) {
		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, provider);
	}

	public void send(String action, Class<?> provider) {
		ComponentName component = new ComponentName(app, provider);
		app.sendBroadcast(new Intent(action).setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				AppWidgetManager.getInstance(app).getAppWidgetIds(component)));
		runServices();
	}

	public Bitmap widgetImage(int id) {
		ImageView view = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** The system's alarm manager: fires every alarm that the app armed, then runs the services until the one given has stopped. */
	public void fireAlarms(Class<?> service) throws InterruptedException {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			alarms.fireAlarm(alarm);
		}
		runServices();
		for (int i = 0; i < 1000 && isRunning(service); i++) {
			Thread.sleep(10);
			runServices();
		}
	}

	/** Whether two images differ inside the box given in fractions of their size. */
	public static boolean differs(Bitmap a, Bitmap b, float left, float top, float right, float bottom) {
		for (int y = (int) (top * a.getHeight()); y < bottom * a.getHeight(); y++) {
			for (int x = (int) (left * a.getWidth()); x < right * a.getWidth(); x++) {
				if (a.getPixel(x, y) != b.getPixel(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isRunning(Class<?> service) {
		return running.containsKey(service.getName());
	}

	/** Runs what the main looper holds, starts and stops the services asked for, until all is still. */
	@SuppressWarnings("unchecked")
	public void runServices() {
		ShadowApplication system = shadowOf(app);
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = system.getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> controller = running.get(name);
				if (controller == null) {
					try {
						controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					} catch (ClassNotFoundException e) {
						throw new AssertionError(e);
					}
					running.put(name, controller);
				}
				controller.withIntent(intent).startCommand(0, ++startId);
				changed = true;
			}
			while ((intent = system.getNextStoppedService()) != null) {
				ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
				if (controller != null) {
					controller.destroy();
				}
				changed = true;
			}
			for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
				ServiceController<? extends Service> controller = it.next();
				if (shadowOf(controller.get()).isStoppedBySelf()) {
					it.remove();
					controller.destroy();
					changed = true;
				}
			}
		}
	}
}
