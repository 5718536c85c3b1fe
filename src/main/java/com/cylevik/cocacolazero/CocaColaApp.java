/*
 * Runs once per process before any activity starts. It loads the bold font from assets into a
 * static field that screens read, and creates the single DataManager that activities reach through
 * getDataManager.
 */
package com.cylevik.cocacolazero;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;

/**
 * The application: loads the campaign font and holds the one DataManager.
 */
public class CocaColaApp extends Application {

	public static Typeface narkisBold;

	private DataManager mDataManager;

	@Override
	public void onCreate() {
		super.onCreate();
		narkisBold = Typeface.createFromAsset(getAssets(), "fonts/narkisBold.ttf");
		mDataManager = new DataManager();
	}

	public static void log(String message) {
		Log.d("CocaColaZero", message);
	}

	public DataManager getDataManager() {
		return mDataManager;
	}
}
