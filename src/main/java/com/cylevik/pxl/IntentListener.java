package com.cylevik.pxl;

import android.content.Context;

/**
 * Handed the install token once it is known.
 */
interface IntentListener {

	void onCallMade(Context context, String token);
}
