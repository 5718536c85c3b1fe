package com.fennolio.amilib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The JSON cache's folder: the app's external cache directory, else its internal one.
 */
public class ExternalStorageUtils {

	public static File getCacheDirectory(Context ctx) {
		File dir = ctx.getExternalCacheDir();
		return dir != null ? dir : ctx.getCacheDir();
	}

	/**
	 * Writes text where JsonFileLoadTask reads it: the directory's path followed by fileName.
	 */
	public static void saveStringToCache(Context ctx, String text, String fileName) {
		try (Writer out = new OutputStreamWriter(
				new FileOutputStream(getCacheDirectory(ctx).getAbsolutePath() + fileName), "utf-8")) {
			out.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
