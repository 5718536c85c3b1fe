/*
 * Reports install, app-start and version-upgrade events for the host app to a tracking server as
 * HTTP GET requests. trackAppStart is the entry point: it stores the package name in appId,
 * resends any install or update URL saved after an earlier failure, and then chooses a phase from
 * the stored Pref flags, whether a token is stored, and the installed version code.
 * TrackerRequestBuilder builds each URL. sendRequest then appends the token, plus the conversion
 * time for installs, on a background thread and calls requestSucceeded or requestFailed. Those
 * update Pref, so install and update URLs are retried on each later start until one succeeds,
 * while failed Start events are only logged.
 */
package com.cylevik.pxl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class CylevikTracker {

	/**
	 * The numeric value is what buildTrackerString sends as the phase query parameter: Install 0,
	 * Start 1, Update 2.
	 */
	public enum AppPhase {
		Install(0), Start(1), Update(2);

		final int value;

		private AppPhase(int _phase) {
			this.value = _phase;
		}
	}

	static final String SDK_VERSION = "2.4.1";
	private static final String BASE_APPEVENT_URL = "https://tracker.example/ae/?";
	private static final String BASE_CONVERSION_URL = "https://tracker.example/cn/?";
	private static final String LOG_TAG = "CylevikTracker";
	private static final String CONVERSION_TIME_FIELD = "conversion_time";
	/**
	 * Set from the package name in trackAppStart and trackInstall; sendStartRequest and
	 * trackUpgrade only read it, so one of those two must have run first.
	 */
	static String appId;

	public static void trackAppStart(Context context, boolean isExternal) {
		// grab the latest app_id
		appId = context.getPackageName();
		// send any cached requests
		sendCachedRequests(context);

		int oldVersion;
		int newVersion;
		// Once a successful install has been recorded, each start compares the version code stored
		// at that time with the installed one; for example stored 3 and installed 4 sends an
		// Update request and then the Start request.
		if (Pref.wasInstallSent(context)) {
			oldVersion = Pref.getAppVersion(context);
			newVersion = getAppVersion(context);
			if (newVersion > oldVersion) {
				trackUpgrade(context);
			}
			// it's an update (or no change) Start
			sendStartRequest(context);
		} else if (isExternal && !Pref.isTokenAvailable(context)) {
			// The token comes back asynchronously through the listener, and the install request is
			// sent with it from there.
			CylevikExternal.getTokenFromAPK(context, new IntentListener() {
				@Override
				public void onCallMade(Context context, String token) {
					trackInstall(context, token);
				}
			});
		} else if (!Pref.isTokenAvailable(context)) {
			// With no token yet, wait 5 s so an install intent can store one first; if no install
			// has been confirmed by then, the install is sent with a null token.
			Log.d(LOG_TAG, "waiting 5 secs for install intent...");
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				public void run() {
					if (!Pref.wasInstallSent(context)) {
						trackInstall(context, null);
					}
					// Cancelling the Timer ends its background thread after this single run.
					t.cancel();
				}
			}, 5000);
		} else {
			// A token is already stored here, and after 5 s a Start request, not an install, is
			// sent if no install has been confirmed yet.
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				public void run() {
					if (!Pref.wasInstallSent(context)) {
						sendStartRequest(context);
					}
					t.cancel();
				}
			}, 5000);
		}
	}

	/**
	 * Saved URLs already carry token and conversion_time, so the contains checks in appendToken
	 * and appendConversionTime keep them from being added twice; null and empty strings both mean
	 * nothing is saved.
	 */
	static void sendCachedRequests(Context context) {
		String request = Pref.getInstallRequest(context);
		if (request != null && !request.equals("")) {
			sendRequest(context, request, AppPhase.Install);
			Log.d(LOG_TAG, "had saved install request");
		}
		request = Pref.getUpdateRequest(context);
		if (request != null && !request.equals("")) {
			sendRequest(context, request, AppPhase.Update);
			Log.d(LOG_TAG, "had saved udpate request");
		}
	}

	static void sendStartRequest(Context context) {
		String finalUrl = TrackerRequestBuilder.buildTrackerString(context, appId,
				BASE_APPEVENT_URL, AppPhase.Start);
		sendRequest(context, finalUrl, AppPhase.Start);
	}

	static void trackUpgrade(Context appContext) {
		int oldVersion = Pref.getAppVersion(appContext);
		int newVersion = getAppVersion(appContext);
		Log.d(LOG_TAG, "old app version: " + oldVersion);
		Log.d(LOG_TAG, "new app version: " + newVersion);
		// A stored version of -1 is treated as no recorded version, and only a strictly higher
		// installed code counts as an upgrade.
		if (oldVersion != -1 && newVersion > oldVersion) {
			String finalUrl = TrackerRequestBuilder.buildTrackerString(appContext, appId,
					BASE_APPEVENT_URL, AppPhase.Update);
			sendRequest(appContext, finalUrl, AppPhase.Update);
		}
	}

	static void trackInstall(Context appContext, String token) {
		appId = appContext.getPackageName();
		// Once an install success has been recorded this does nothing; until then each call resets
		// the install time and token and sends again.
		if (!Pref.wasInstallSent(appContext)) {
			// appendConversionTime measures the elapsed time from the value saved here.
			Pref.setInstallTime(appContext);
			Pref.setToken(appContext, token);
			// Create the StringBuffer that will hold the url
			String finalUrl = TrackerRequestBuilder.buildTrackerString(appContext, appId,
					BASE_CONVERSION_URL, AppPhase.Install);
			// Send the request to the server
			sendRequest(appContext, finalUrl, AppPhase.Install);
		}
	}

	/**
	 * This Method Checks if Internet is available or not.
	 * 
	 * @param cont
	 *            context.
	 * @return boolean value true if Internet is available and false if not
	 *         available.
	 */
	private static boolean isInternetAvailable(Context cont) {
		ConnectivityManager cm = (ConnectivityManager) cont
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// All three checks use the active network, and any null active network means offline.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected();
	}

	// Append the token if there is one available
	private static String appendToken(Context context, String url) throws Exception {
		// Replayed URLs already contain a token, so the check keeps the parameter from appearing
		// twice.
		if (!url.contains("token=")) {
			String token = Pref.getToken(context);
			if (token != null) {
				url += "&token=" + token;
			}
		}
		return url;
	}

	private static String appendConversionTime(Context context, String url) {
		// Seconds since the saved install time, e.g. saved 10000 ms and now 73500 ms gives 63;
		// with no saved time (0 or less) it sends 0.
		if (!url.contains("conversion_time=")) {
			long currentTimeInMilis = System.currentTimeMillis();
			long savedTimeInMilis = Pref.getInstallTime(context);
			int timeInSeconds = 0;
			if (savedTimeInMilis > 0) {
				timeInSeconds = (int) ((currentTimeInMilis - savedTimeInMilis) / 1000);
			}
			url += "&" + CONVERSION_TIME_FIELD + "=" + timeInSeconds;
		}
		return url;
	}

	/**
	 * Returns at once; the request runs on a new thread, and the outcome is reported only through
	 * requestSucceeded or requestFailed.
	 */
	private synchronized static void sendRequest(final Context appContext, final String url,
			final AppPhase phase) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				switch (phase) {
				case Install:
					Log.d(LOG_TAG, "install sendRequest");
					break;
				case Start:
					Log.d(LOG_TAG, "AppStart sendRequest");
					break;
				case Update:
					Log.d(LOG_TAG, "update sendRequest");
					break;
				}
				String finalUrl = url;
				try {
					// Only installs get a conversion time; every phase gets the stored token.
					if (phase == AppPhase.Install) {
						String urlWithTime = appendConversionTime(appContext, url);
						finalUrl = appendToken(appContext, urlWithTime);
					} else {
						finalUrl = appendToken(appContext, url);
					}

					HttpClient client = new DefaultHttpClient();
					// Rebuilding through the multi-argument URI constructor quotes characters
					// illegal in a URI, such as spaces in the user agent or device model, which
					// the builder appends unencoded.
					URL url = new URL(finalUrl);
					URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
							url.getPort(), url.getPath(), url.getQuery(), url.getRef());
					url = uri.toURL();

					// Being offline is handled like a failed request, so install and update URLs
					// are saved for replay.
					if (!isInternetAvailable(appContext))
						requestFailed(appContext, finalUrl, phase);
					else {
						HttpGet request = new HttpGet(url.toString());
						request.addHeader("Accept-Language", TrackerRequestBuilder.getLocaleProper());
						HttpResponse response = client.execute(request);
						// Only status 200 counts as success; any other status, including
						// redirects, is treated as failure.
						if (response != null && response.getStatusLine() != null
								&& response.getStatusLine().getStatusCode() == 200) {
							CylevikTracker.requestSucceeded(appContext, phase);
						} else {
							CylevikTracker.requestFailed(appContext, finalUrl, phase);
						}
						client.getConnectionManager().shutdown();
					}
				} catch (Exception e) {
					// Any exception, including a malformed URL, saves finalUrl with whatever
					// fields were already appended.
					if (null != e.getMessage())
						Log.e(LOG_TAG, e.getMessage());
					requestFailed(appContext, finalUrl, phase);
				}
			}
		}).start();
	}

	/**
	 * Stores install and update URLs for sendCachedRequests to replay on the next start; Start
	 * failures are only logged.
	 */
	private static void requestFailed(Context appContext, String url, AppPhase phase) {
		switch (phase) {
		case Install:
			Pref.setInstallRequest(appContext, url);
			Log.d(LOG_TAG, "install requestFailed");
			break;
		case Start:
			Log.d(LOG_TAG, "AppStart requestFailed");
			break;
		case Update:
			Pref.setUpdateRequest(appContext, url);
			Log.d(LOG_TAG, "update requestFailed");
			break;
		}
	}

	/**
	 * An install success marks the install as sent, stores the current version code for later
	 * upgrade checks, and clears the saved install time and URL. An update success stores the new
	 * version code so the same upgrade is not reported twice.
	 */
	private static void requestSucceeded(Context ctx, AppPhase phase) {
		switch (phase) {
		case Install:
			Pref.removeInstallTime(ctx);
			Pref.setInstallSent(ctx);
			Pref.setAppVersion(ctx, getAppVersion(ctx));
			Log.d(LOG_TAG, "install requestSucceeded");
			Pref.removeInstallRequest(ctx);
			break;
		case Start:
			Log.d(LOG_TAG, "AppStart requestSucceeded");
			break;
		case Update:
			Pref.setAppVersion(ctx, getAppVersion(ctx));
			Pref.removeUpdateRequest(ctx);
			Log.d(LOG_TAG, "update requestSucceeded");
			break;
		}

	}

	/**
	 * Returns the installed versionCode, or 0 if the package cannot be found.
	 */
	private static int getAppVersion(Context ctx) {
		int result = 0;
		PackageInfo pInfo = null;
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return result;
		}
		result = pInfo.versionCode;
		return result;
	}

	/**
	 * gets the install time in milis (-1 if not available)
	 */
	@SuppressWarnings("unused")
	private static long getInstallTimeMilis(Context appContext, int trueApiLevel) {
		long result = -1;
		if (trueApiLevel >= 9) {
			String thisPackage = appContext.getPackageName();
			PackageInfo foundPackage = null;
			try {
				foundPackage = appContext.getPackageManager().getPackageInfo(thisPackage, 0);
			} catch (Exception e) {

			}
			if (foundPackage != null) {
				Field installTimeField = null;
				try {
					installTimeField = foundPackage.getClass().getField("firstInstallTime");
				} catch (Exception e) {

				}
				if (null != installTimeField) {
					try {
						result = (Long) installTimeField.get(foundPackage);
					} catch (Exception e) {

					}
				}
			}

		}
		return result;
	}
}
