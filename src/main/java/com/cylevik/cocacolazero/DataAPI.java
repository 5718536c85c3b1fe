/*
 * Turns a Bitmap into text. The image is compressed to JPEG at quality 90 in memory, then
 * Base64-encoded with NO_WRAP so the result has no line breaks.
 */
package com.cylevik.cocacolazero;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Encodes the journey's pictures for the form upload.
 */
public class DataAPI {

	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
