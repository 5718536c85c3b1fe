package com.fennolio.amilib.data;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fennolio.amilib.json.JsonExtractTask;
import com.fennolio.amilib.json.JsonFileLoadTask;
import com.fennolio.amilib.json.JsonTaskWithFileCache;
import com.fennolio.amilib.json.interfaces.JsonResponseCallback;
import com.fennolio.amilib.json.interfaces.JsonResponseExtractor;

/**
 * Bound service that starts JSON downloads and cache-file loads for the activities bound to it.
 */
public class DataManagerService extends Service {

	private IBinder mBinder = new DataServiceBinder();
	
	private boolean debugMode = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Reads the "debug_mode" meta-data flag. If there is no meta-data, or the key is missing,
		// debugMode stays false.
		getDebugFromMetaData();
	}
	
	/**
	 * Retrives debug mode from meta data.
	 */
	private void getDebugFromMetaData() {
		try {
			ApplicationInfo ai;
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data
			if (ai.metaData != null)
				debugMode = ai.metaData.getBoolean("debug_mode");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		if (isDebugMode())
			Log.d(getClass().getSimpleName(), "bound to service");
		// Every client receives the same binder instance.
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		if (isDebugMode())
			Log.d(getClass().getSimpleName(), "unbound from service");
		return super.onUnbind(intent);
	}
	
	/** Binder class - Returned to clients when they bind to the service */
	public class DataServiceBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service instance.
		 */
		DataManagerService getService() {
			return DataManagerService.this;
		}
	}
	
	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}


	/**
	 * Downloads a file, or loads it from cache.
	 * @param cache - the cache context
	 * @param fileName - the name of the file
	 * @param url - the url to get the file from
	 * @param returnType - the return type
	 * @param ctx - the current context
	 * @param callback - the response callback
	 * @param isDebug - is debug mode
	 * @param minutesToLive - how much time the file may be valid
	 * @return the async task
	 */
	public <E> AsyncTask<Void, Void, E>  getJsonWithFileCaching(final JsonCache cache, final String fileName, String url, Class<?> returnType, Context ctx,
			final JsonResponseCallback<E> callback, boolean isDebug,final int minutesToLive) {
		// A file name the cache has never seen counts as expired, so the first request for it
		// always goes to the server.
		if (!cache.getHasExpired(fileName)) {
			JsonFileLoadTask<E> fileTask = new JsonFileLoadTask<E>(ctx, fileName, returnType, callback);
			fileTask.execute();
			Log.d("data manager", "pulling data from file!");
			return fileTask;
		}
		else {
			JsonTaskWithFileCache<E> jsonTask = new JsonTaskWithFileCache<E>(url, returnType, new JsonResponseCallback<E>() {
				@Override
				public void onResponseReceived(E response) {
					// The cache time is recorded once the download has written the file, so a failed
					// or still running download leaves the entry expired.
					if (response != null)
						cache.addFileToCache(fileName, System.currentTimeMillis(), minutesToLive);
					callback.onResponseReceived(response);
				}

				@Override
				public void onErrorReceived(Exception error) {
					callback.onErrorReceived(error);
				}
			},ctx,fileName);
			jsonTask.execute();
			Log.d("data manager", "pulling data from server!");
			return jsonTask;
		}
	}
	
	private <E,T> JsonExtractTask<T, E> runJsonTask(String url, Class<?> returnType, JsonResponseCallback<E> callback, boolean isDebug, JsonResponseExtractor<T, E> extractor) {
		JsonExtractTask<T, E> jsonTask = new JsonExtractTask<T, E>(url, returnType, callback,extractor);
		jsonTask.setDebugMode(isDebug);
		jsonTask.execute();
		return jsonTask;
	}

	/**
	 * Gets the cache expiration declared by the CacheExpires annotation.
	 * @param table - the annotated class
	 * @return minutes till expiration, or 0 if not annotated
	 */
	public static int GetCacheExpires(Class<?> table) {
		// A result of 0 makes a cache entry expire as soon as the clock moves past its timestamp,
		// so the data is fetched again on every call.
		int ret = 0;
		CacheExpires tableAnnotation = table.getAnnotation(CacheExpires.class);
		if (tableAnnotation == null)
			ret =  0;
		else
			ret = tableAnnotation.minutesTillExpiration();
		return ret;
	}
}
