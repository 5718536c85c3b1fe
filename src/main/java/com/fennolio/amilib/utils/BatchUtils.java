/*
 * Loops over the given views in order. One method clears each view's background by setting
 * resource 0; the other gives each TextView the same typeface.
 */
package com.fennolio.amilib.utils;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * One change applied to several views at once.
 */
public class BatchUtils {

	public static void batchClearBackGrounds(View... views) {
		for (View v : views) {
			v.setBackgroundResource(0);
		}
	}

	public static void batchSetTypeface(Typeface typeface, TextView... views) {
		for (TextView v : views) {
			v.setTypeface(typeface);
		}
	}
}
