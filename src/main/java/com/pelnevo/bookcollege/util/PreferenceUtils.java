/*
 * Static helpers for reading and writing booleans, ints and strings in the app's default
 * SharedPreferences. Each read falls back to the given default, and each write commits right away.
 */
package com.pelnevo.bookcollege.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 默认 SharedPreferences 的读写
 */
public class PreferenceUtils {

	private static SharedPreferences prefs(Context context) {
		// The default preferences are looked up again on every call, so no Context is held.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
		// Reading a key that holds a different type throws ClassCastException and does not return
		// the default.
		return prefs(context).getBoolean(key, defValue);
	}

	public static void setPrefBoolean(Context context, String key, boolean value) {
		// commit writes synchronously on the calling thread, and its boolean result is discarded.
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static int getPrefInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void setPrefInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static String getPrefString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}
}
