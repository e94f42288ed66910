/*
 * Static helpers over the private obvelix_three preferences file. Each call looks the file up
 * again and writes through apply, so reads see a change at once while the disk write happens in
 * the background.
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	private static final String FILE_NAME = "obvelix_three";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}

	/**
	 * Returns an empty string for a missing key, so absent and empty values look the same.
	 */
	public static String getString(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void putInt(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).apply();
	}

	public static void remove(Context context, String key) {
		getPreferences(context).edit().remove(key).apply();
	}
}
