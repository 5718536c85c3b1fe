/*
 * Shows a message as a long toast; no dialog is built and nothing is returned.
 */
package com.cylevik.cocacolazero.utils;

import android.content.Context;
import android.widget.Toast;

public class DialogHelper {

	public static void toast(Context ctx, String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}
}
