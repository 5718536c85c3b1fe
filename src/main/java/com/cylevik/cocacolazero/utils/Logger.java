package com.cylevik.cocacolazero.utils;

import android.util.Log;

/**
 * Debug log of the developer's own traces.
 */
public class Logger {

	public static void elad(String message) {
		Log.d("elad", message);
	}
}
