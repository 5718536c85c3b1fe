package com.cylevik.pxl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * For an externally distributed APK: its install token is the asset "pxl_token".
 */
final class CylevikExternal {

	static void getTokenFromAPK(Context context, IntentListener listener) {
		String token = null;
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.getAssets().open("pxl_token"), "utf-8"))) {
			token = reader.readLine();
		} catch (IOException e) {
			// no token in this APK
		}
		listener.onCallMade(context, token == null ? null : token.trim());
	}
}
