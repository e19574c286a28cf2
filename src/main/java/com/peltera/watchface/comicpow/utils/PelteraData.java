package com.peltera.watchface.comicpow.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App data kept in the private SharedPreferences file of the given name. The key is accepted as
 * the callers pass it; the values are stored as they are.
 */
public class PelteraData {
	private final SharedPreferences preferences;

	public PelteraData(Context context, String name, String key) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public int getInt(String name, int defaultValue) {
		return preferences.getInt(name, defaultValue);
	}

	public long getLong(String name, long defaultValue) {
		return preferences.getLong(name, defaultValue);
	}

	public SharedPreferences.Editor edit() {
		return preferences.edit();
	}
}
