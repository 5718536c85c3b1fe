// Stand-in for Flurry analytics (an outside analytics service, not rebuilt): see README, "Stand-ins".
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/** Logs the app's analytics sessions and events instead of sending them. */
public final class FlurryAgent {

	private static final String TAG = "FlurryStandIn";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end");
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "event " + eventId);
	}
}
