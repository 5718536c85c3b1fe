/*
 * Exercises CylevikTracker and TrackerRequestBuilder under Robolectric. Each test grants the
 * permissions, sometimes cuts the network, and calls trackAppStart. It then polls Pref values or
 * the tracker's log lines, because the tracker finishes its work on other threads. Offline runs
 * are expected to leave the install or update request saved in Pref. The default locale is put
 * back after each test because one test changes it.
 */
package com.cylevik.pxl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;
import java.util.function.Supplier;

/** What the tracker does. Its server is not to be had here: online requests fail, offline ones are kept. */
@RunWith(RobolectricTestRunner.class)
public class CylevikTrackerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so this holds the default as it was before the
	 * test ran.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void install() {
		// the manifest's permissions, granted as an install grants them
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private void offline() {
		// With no active network info, ConnectivityManager reports no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Waits for the tracker's threads (its 5 s timer too) until the value is there. */
	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		// 200 tries of 50 ms give up after about 10 s, which is longer than the tracker's 5 s
		// timer.
		for (int i = 0; i < 200; i++) {
			T v = value.get();
			// FALSE counts as not there yet, so the same loop can wait on a boolean log check or
			// on a Pref string that is still null.
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(50);
		}
		// fail throws, so the return only satisfies the compiler.
		fail("timed out");
		return null;
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("CylevikTracker").stream().anyMatch(log -> log.msg.equals(message));
	}

	@Test
	public void firstStartBuildsAndSendsInstall() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35800001");
		String url = TrackerRequestBuilder.buildTrackerString(app, app.getPackageName(), "http://t/?",
				CylevikTracker.AppPhase.Install);
		// Keys followed by & are checked together with their value. The others are checked only
		// for presence, since their values come from the device or the environment.
		for (String field : new String[] { "phase=0&", "app_id=com.cylevik.cocacolazero&", "language=", "mk_version=1.0&",
				"udid=35800001&", "adid=", "sdk_version=2.4.1&", "os=android&", "app_ua=", "device_name=", "ip_address=",
				"mac=", "device_id=35800001" }) {
			assertTrue(field + " in " + url, url.contains(field));
		}
		CylevikTracker.trackAppStart(app, false);
		// The install time is still 0 right after the call; it is expected to be set only once the
		// request has gone out.
		assertEquals(0, Pref.getInstallTime(app));
		waitFor(() -> logged("install sendRequest"));
		assertTrue(Pref.getInstallTime(app) > 0);
	}

	@Test
	public void offlineInstallIsKeptAndSentOnNextStart() throws Exception {
		offline();
		CylevikTracker.trackAppStart(app, false);
		String kept = waitFor(() -> Pref.getInstallRequest(app));
		assertTrue(kept, kept.startsWith("https://") && kept.contains("phase=0&") && kept.contains("&conversion_time="));
		assertNull(Pref.getUpdateRequest(app));

		// Clearing the log keeps lines from the first start from matching the check below.
		ShadowLog.reset();
		CylevikTracker.trackAppStart(app, false);
		assertTrue(logged("had saved install request"));
	}

	@Test
	public void updateSendsUpdateThenStart() throws Exception {
		// an earlier install of version 0 was sent
		Pref.setInstallSent(app);
		// Version 0 is below the current one, which is 1 as in sameVersionSendsOnlyStart. So this
		// start counts as an update: phase=2 is saved, and the start request after it fails
		// offline.
		Pref.setAppVersion(app, 0);
		offline();
		CylevikTracker.trackAppStart(app, false);
		String kept = waitFor(() -> Pref.getUpdateRequest(app));
		assertTrue(kept, kept.contains("phase=2&"));
		waitFor(() -> logged("AppStart requestFailed"));
	}

	@Test
	public void sameVersionSendsOnlyStart() throws Exception {
		Pref.setInstallSent(app);
		Pref.setAppVersion(app, 1);
		offline();
		CylevikTracker.trackAppStart(app, false);
		waitFor(() -> logged("AppStart requestFailed"));
		assertNull(Pref.getInstallRequest(app));
		assertNull(Pref.getUpdateRequest(app));
	}

	@Test
	public void externalInstallSendsApkToken() throws Exception {
		offline();
		CylevikTracker.trackAppStart(app, true);
		assertEquals("ext-token-7", Pref.getToken(app));
		String kept = waitFor(() -> Pref.getInstallRequest(app));
		assertTrue(kept, kept.contains("phase=0&") && kept.endsWith("&token=ext-token-7"));
	}

	@Test
	public void localeUsesCurrentLanguageCodes() {
		// Each row holds a language, a country and the expected tag; the empty country gives the
		// language alone.
		String[][] cases = { { "iw", "IL", "he-IL" }, { "in", "ID", "id-ID" }, { "ji", "", "yi" }, { "en", "US", "en-US" } };
		for (String[] c : cases) {
			Locale.setDefault(new Locale(c[0], c[1]));
			assertEquals(c[2], TrackerRequestBuilder.getLocaleProper());
		}
	}
}
