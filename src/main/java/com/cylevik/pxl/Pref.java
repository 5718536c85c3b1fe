/*
 * Thin wrappers over one private SharedPreferences file. Each setter writes with commit, which is
 * synchronous, so the value is saved before the call returns. Absent keys fall back to the
 * defaults: false, -1, 0 or null.
 */
package com.cylevik.pxl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracker's own settings: what was sent, the requests kept for a later try, the install
 * time, the app version and the install token.
 */
final class Pref {

	private static final String PREFS_NAME = "cylevik_pxl";
	private static final String INSTALL_SENT = "install_sent";
	private static final String APP_VERSION = "app_version";
	private static final String INSTALL_TIME = "install_time";
	private static final String INSTALL_REQUEST = "install_request";
	private static final String UPDATE_REQUEST = "update_request";
	private static final String TOKEN = "token";

	static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * False until setInstallSent runs; nothing here sets it back to false.
	 */
	static boolean wasInstallSent(Context ctx) {
		return prefs(ctx).getBoolean(INSTALL_SENT, false);
	}

	static void setInstallSent(Context ctx) {
		prefs(ctx).edit().putBoolean(INSTALL_SENT, true).commit();
	}

	static int getAppVersion(Context ctx) {
		// Returns -1 when no version has been stored.
		return prefs(ctx).getInt(APP_VERSION, -1);
	}

	static void setAppVersion(Context ctx, int version) {
		prefs(ctx).edit().putInt(APP_VERSION, version).commit();
	}

	static long getInstallTime(Context ctx) {
		// Returns 0 when no time is stored, including after removeInstallTime. Otherwise it is the
		// epoch milliseconds at the moment setInstallTime ran.
		return prefs(ctx).getLong(INSTALL_TIME, 0);
	}

	static void setInstallTime(Context ctx) {
		prefs(ctx).edit().putLong(INSTALL_TIME, System.currentTimeMillis()).commit();
	}

	static void removeInstallTime(Context ctx) {
		prefs(ctx).edit().remove(INSTALL_TIME).commit();
	}

	static String getInstallRequest(Context ctx) {
		return prefs(ctx).getString(INSTALL_REQUEST, null);
	}

	/**
	 * Kept under its own key, separate from the update request, so one of each can be held at a
	 * time. A second set replaces the first.
	 */
	static void setInstallRequest(Context ctx, String url) {
		prefs(ctx).edit().putString(INSTALL_REQUEST, url).commit();
	}

	static void removeInstallRequest(Context ctx) {
		prefs(ctx).edit().remove(INSTALL_REQUEST).commit();
	}

	static String getUpdateRequest(Context ctx) {
		return prefs(ctx).getString(UPDATE_REQUEST, null);
	}

	static void setUpdateRequest(Context ctx, String url) {
		prefs(ctx).edit().putString(UPDATE_REQUEST, url).commit();
	}

	static void removeUpdateRequest(Context ctx) {
		prefs(ctx).edit().remove(UPDATE_REQUEST).commit();
	}

	static String getToken(Context ctx) {
		return prefs(ctx).getString(TOKEN, null);
	}

	static void setToken(Context ctx, String token) {
		// A null token removes the key, so isTokenAvailable then returns false.
		prefs(ctx).edit().putString(TOKEN, token).commit();
	}

	static boolean isTokenAvailable(Context ctx) {
		return getToken(ctx) != null;
	}
}
