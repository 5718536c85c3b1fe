// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): see README, "Stand-ins".
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {

	/** The real SDK tells Facebook of the install; the stand-in only logs it. */
	public static void publishInstallAsync(Context context, String applicationId) {
		Log.d("FacebookStandIn", "install of app " + applicationId);
	}
}
