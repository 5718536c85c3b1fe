/*
 * Screen width in pixels, read from the display metrics of the context's resources.
 */
package com.fennolio.amilib.utils;

import android.content.Context;

public class DisplayUtils {

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}
}
