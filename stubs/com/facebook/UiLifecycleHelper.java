// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): see README, "Stand-ins".
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/**
 * Keeps an activity's StatusCallback on the active session while the activity is resumed.
 */
public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/** Makes the active session when there is none, or the last one failed. */
	public void onCreate(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null || session.getState().isClosed()) {
			Session.setActiveSession(new Session(activity));
		}
	}

	/** Registers the callback and reports the session's current state to it. */
	public void onResume() {
		Session session = Session.getActiveSession();
		session.addCallback(callback);
		session.report(callback, null);
	}

	public void onPause() {
		Session.getActiveSession().removeCallback(callback);
	}
}
