package com.fennolio.amilib.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class VideoUtils {

	/** Plays the video in the YouTube app, else opens its watch page in a browser. */
	public static void startYouTube(String videoId, Context ctx) {
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
		} catch (ActivityNotFoundException e) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
		}
	}
}
