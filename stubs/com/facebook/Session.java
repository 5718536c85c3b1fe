// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): see README, "Stand-ins".
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A session of the stand-in account. A token saved by an earlier sign-in (the stand-in's own
 * SharedPreferences) opens a new session at once; otherwise it starts CREATED.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	static final String PREFS = "com.facebook.standin";
	static final String TOKEN = "access_token";

	private static Session activeSession;

	private final SharedPreferences prefs;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	List<String> permissions = new ArrayList<String>();

	public Session(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		accessToken = prefs.getString(TOKEN, null);
		if (accessToken != null) {
			state = SessionState.OPENED;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** The callbacks registered on the old active session follow it to the new one. */
	public static void setActiveSession(Session session) {
		if (activeSession != null && session != null && session != activeSession) {
			session.callbacks.addAll(activeSession.callbacks);
		}
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** Signs the account in: OPENING, then OPENED with a saved token, or CLOSED_LOGIN_FAILED. */
	public void openForRead(List<String> readPermissions) {
		permissions = new ArrayList<String>(readPermissions);
		setState(SessionState.OPENING, null);
		try {
			FacebookAccount.load();
		} catch (Exception e) {
			accessToken = null;
			prefs.edit().remove(TOKEN).commit();
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException(e));
			return;
		}
		accessToken = UUID.randomUUID().toString();
		prefs.edit().putString(TOKEN, accessToken).commit();
		setState(SessionState.OPENED, null);
	}

	/** The stand-in opens no login activity, so no result is its own. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	void report(StatusCallback callback, Exception exception) {
		callback.call(this, state, exception);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			report(callback, exception);
		}
	}
}
