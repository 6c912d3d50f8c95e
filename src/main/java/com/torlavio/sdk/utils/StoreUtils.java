/*
 * Stores and reads long values in the private "marsdk" SharedPreferences file, keyed by the
 * caller's string.
 */
package com.torlavio.sdk.utils;

import android.content.Context;

/**
 * Values kept in the app's SharedPreferences.
 */
public class StoreUtils {

	private static final String NAME = "marsdk";

	/**
	 * apply updates the in-memory preferences at once and writes the file later.
	 */
	public static void putlong(Context context, String key, long value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
	}

	/**
	 * Returns defValue when the key has never been stored.
	 */
	public static long getLong(Context context, String key, long defValue) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getLong(key, defValue);
	}
}
