package com.cylevik.cocacolazero.utils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.cylevik.cocacolazero.R;

public class ProjectUtils {

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void getNoConnectionDialog(Context ctx) {
		new AlertDialog.Builder(ctx).setMessage(R.string.no_connection)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * The file path behind a picture's Uri: a file Uri's own path, else the MediaStore's DATA
	 * column; null when neither is known.
	 */
	public static String getRealPathFromURI(Uri contentUri, Context ctx) {
		if (ContentResolver.SCHEME_FILE.equals(contentUri.getScheme())) {
			return contentUri.getPath();
		}
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/** Opens this app's page in the store. */
	public static void doRate(Context ctx) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + ctx.getPackageName())));
	}

	/** A mail recommending the app, with the share link. */
	public static void sendMail(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.mail_subject));
		intent.putExtra(Intent.EXTRA_TEXT,
				ctx.getString(R.string.mail_text) + ctx.getString(R.string.fb_share_link));
		ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.frag_send_to_friend)));
	}

	/** The picture at path, decoded scaled down to about targetW x targetH. */
	public static Bitmap getBitmap(String path, int targetW, int targetH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = Math.min(options.outWidth / targetW, options.outHeight / targetH);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Tells that a newer version is out; its button opens the store page. */
	public static void showNeedNewVersion(final Context ctx) {
		new AlertDialog.Builder(ctx).setMessage(R.string.need_new_version)
				.setCancelable(false)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doRate(ctx);
					}
				}).show();
	}
}
