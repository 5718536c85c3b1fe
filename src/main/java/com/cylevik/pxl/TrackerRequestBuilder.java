/*
 * Collects device, network and app details and puts them into the query string of a tracker URL
 * for CylevikTracker. buildTrackerString calls the private helpers, each of which returns one
 * value, and appends the values to the given base URL as name=value pairs joined by ampersands,
 * without URL encoding. getLocaleProper is also used directly by CylevikTracker for the
 * Accept-Language header.
 */
package com.cylevik.pxl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class TrackerRequestBuilder {
	private static String mUserAgent;

	/**
	 * Returns "wifi" for a Wi-Fi connection and the mobile subtype name otherwise; it returns null
	 * with no active network, and buildTrackerString then leaves out the carrier parameter.
	 */
	private static String getConnectionType(Context appContext) {
		ConnectivityManager cm = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null) {
			return null;
		} else
			return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : activeNetwork
					.getSubtypeName();
	}

	private static String getDeviceId(Context appContext) {
		return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * destUrl is expected to end with a question mark, since phase is appended directly after it.
	 * Only carrier, mac and device_id are left out when null; any other null value is appended as
	 * the text "null".
	 */
	static String buildTrackerString(Context appContext, String appId, String destUrl,
			CylevikTracker.AppPhase myPhase) {
		int phase = myPhase.value;
		String carrierName = getConnectionType(appContext);
		String versionName = getVersionName(appContext);
		String osType = "android";
		String userAgent = getUserAgentString(appContext);
		// This is the same telephony device ID that getTJID returns, so udid and device_id carry
		// the same value.
		String uuid = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE))
				.getDeviceId();
		String androidId = getDeviceId(appContext);
		String devName = getDeviceName(appContext);
		String ip = getLocalIpAddress();
		String mac = getLocalMacAddress(appContext);
		String tjid = getTJID(appContext);
		String language = getLocaleProper();
		StringBuilder resBuilder = new StringBuilder();
		resBuilder.append(destUrl);
		resBuilder.append("phase=" + phase + "&");
		resBuilder.append("app_id=" + appId + "&");
		if (null != carrierName) {
			resBuilder.append("carrier=" + carrierName + "&");
		}
		resBuilder.append("language=" + language + "&");
		resBuilder.append("mk_version=" + versionName + "&");
		resBuilder.append("udid=" + uuid + "&");
		resBuilder.append("adid=" + androidId + "&");
		resBuilder.append("sdk_version=" + CylevikTracker.SDK_VERSION + "&");
		resBuilder.append("os=" + osType + "&");
		resBuilder.append("app_ua=" + userAgent + "&");
		resBuilder.append("device_name=" + devName + "&");
		resBuilder.append("ip_address=" + ip + "&");
		if (null != mac) {
			resBuilder.append("mac=" + mac + "&");
		}
		// device_id is appended without a trailing ampersand, so when it is left out the URL ends
		// with one.
		if (null != tjid) {
			resBuilder.append("device_id=" + tjid);
		}
		return resBuilder.toString();
	}

	/**
	 * Returns an empty string if the package cannot be found.
	 */
	private static String getVersionName(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	private static String getDeviceName(Context appContext) {
		return Build.MODEL;
	}

	private static String getMD5(String text) {
		StringBuffer sb = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(text.getBytes("UTF-8"));
			sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (Exception e) {
		}
		return null;
	}

	private static String getSHA1(String text) {
		StringBuffer sb = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] array = md.digest(text.getBytes("UTF-8"));
			sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null if there
	 * is none or enumeration throws.
	 */
	private static String getLocalIpAddress() {
		try {
			List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : nilist) {
				List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
				for (InetAddress address : ialist) {
					if (!address.isLoopbackAddress()) {
						String ipv4 = address.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ipv4)) {
							return ipv4;
						}
					}

				}

			}

		} catch (SocketException ex) {
		}

		return null;
	}

	private static String getLocalMacAddress(Context cont) {
		WifiManager wifiMan = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}

	private static String getTJID(Context cont) {
		TelephonyManager tm = (TelephonyManager) cont.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	private static String getDeviceUUID(Context cont) {
		final DeviceUuidFactory fac = new DeviceUuidFactory(cont);
		UUID deviceUuid = fac.getDeviceUuid();
		return deviceUuid.toString();
	}

	/**
	 * Get a user agent header for use in making HTTP requests.
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	public static String getUserAgentString(Context context) {

		// Reset on every call and assigned only on the worker-thread fallback path.
		mUserAgent = null;

		try {
			// First tries the non-public WebSettings(Context, WebView) constructor by reflection,
			// which avoids creating a WebView; the finally block restores its accessibility.
			Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(
					Context.class, WebView.class);
			constructor.setAccessible(true);
			try {
				WebSettings settings = constructor.newInstance(context, null);
				return settings.getUserAgentString();
			} finally {
				constructor.setAccessible(false);
			}
		} catch (Exception e) {
			// The fallback builds a real WebView, directly on the main thread; on another thread
			// it first prepares a Looper for that thread, and if that fails it falls back to the
			// http.agent system property.
			if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
				WebView m_webview = new WebView(context); // Create the
				// instance in the
				// main thread.
				return m_webview.getSettings().getUserAgentString();
			} else {
				try {
					Looper.prepare(); // Create a new Looper for thread.
					WebView m_webview = new WebView(context); // Create the
					// instance in
					// this thread.
					mUserAgent = m_webview.getSettings().getUserAgentString();
					return mUserAgent;
				} catch (Exception e1) {
					return System.getProperty("http.agent");

				}
			}
		}
	}

	/**
	 * Maps the legacy language codes iw, in and ji that Java reports to he, id and yi, and swaps
	 * underscores for hyphens, e.g. "iw_IL" becomes "he-IL".
	 */
	static String getLocaleProper() {
		String loc = Locale.getDefault().toString();
		if (loc.startsWith("iw"))
			loc = loc.replace("iw", "he");
		if (loc.startsWith("in"))
			loc = loc.replace("in", "id");
		if (loc.startsWith("ji"))
			loc = loc.replace("ji", "yi");
		return loc.replace("_", "-");
	}

}
