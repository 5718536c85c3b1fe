package com.cylevik.cocacolazero.utils;

import android.content.Context;

/**
 * The app's own settings: the signed-in user and the campaign server's address.
 */
public class Pref {

	private static final String PREFS_NAME = "cocacolazero";
	private static final String DEFAULT_API_URL = "https://api.example/api/v01/";

	public static void setPrefString(Context ctx, String key, String value) {
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String getPrefString(Context ctx, String key) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	/** The campaign server's address, setting "api_url", ending with a slash. */
	public static String getApiUrl(Context ctx) {
		String url = getPrefString(ctx, "api_url");
		return url != null ? url : DEFAULT_API_URL;
	}
}
