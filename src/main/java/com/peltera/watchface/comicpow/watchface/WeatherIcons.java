package com.peltera.watchface.comicpow.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.comicpow.R;

/**
 * The icon for a weather code as ConvertCondition gives it. 3200 (an id it does not know) and -1
 * (nothing stored yet) show the unknown icon.
 */
public class WeatherIcons {
	public static Bitmap getWeatherIcon(int code, Context context) {
		return BitmapFactory.decodeResource(context.getResources(), getIconResource(code));
	}

	private static int getIconResource(int code) {
		switch (code) {
			case 2: case 4: case 37:
				return R.drawable.weather_storm;
			case 9: case 11: case 12:
				return R.drawable.weather_rain;
			case 5: case 8: case 10: case 17:
				return R.drawable.weather_sleet;
			case 14: case 16: case 25: case 41:
				return R.drawable.weather_snow;
			case 15:
				return R.drawable.weather_fog;
			case 20: case 24:
				return R.drawable.weather_wind;
			case 32: case 36:
				return R.drawable.weather_clear;
			case 44:
				return R.drawable.weather_clouds;
			default:
				return R.drawable.weather_unknown;
		}
	}
}
