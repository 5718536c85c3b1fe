package com.cylevik.cocacolazero.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's loader: a plain spinner that the user can't dismiss.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
		setIndeterminate(true);
		setCancelable(false);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.show();
		return dialog;
	}
}
