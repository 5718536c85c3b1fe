package com.fennolio.amilib.json;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fennolio.amilib.json.interfaces.JsonResponseCallback;
import com.fennolio.amilib.json.interfaces.JsonResponsePostprocessor;
import com.fennolio.amilib.utils.ExternalStorageUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;

/**
 * Loads and parses a JSON file from the cache directory.
 *
 * @param <T> the generic type
 */
public class JsonFileLoadTask<T> extends AsyncTask<Void, Void, T> {
	
	/** The tag for logs. */
	private static final String TAG = "JsonFileTask";
	
	/** The name of the file in the cache directory. */
	private String fileName;
	
	/** The return type of json. */
	private Class<?> responseType;
	
	/** The callback after doInBackground finished. */
	private JsonResponseCallback<T> callback;
	
	/** The debug mode enabled. */
	private boolean debugMode = false;
	
	private Context ctx;
	/**
	 * Instantiates a new json file task.
	 *
	 * @param ctx the context
	 * @param fileName the name of the file to load
	 * @param type the json return type
	 * @param callback the response callback
	 */
	public JsonFileLoadTask(Context ctx,String fileName, Class<?> type, JsonResponseCallback<T> callback) {
		this.ctx = ctx;
		this.fileName = fileName;
		responseType = type;
		this.callback = callback;
	}
	
	/** The response postprocessor */
	private JsonResponsePostprocessor<T> postProcessor;
	
	/**
	 * Sets the response postprocessor.
	 *
	 * @param postProcessor the new postprocessor
	 * @return the json task
	 */
	public JsonFileLoadTask<T> setPostprocessor(JsonResponsePostprocessor<T> postProcessor) {
		this.postProcessor = postProcessor;
		return this;
	}

	/**
	 * Sets the response callback, overriding the existing one (if exists).
	 *
	 * @param callback the new callback
	 * @return the json task
	 */
	public JsonFileLoadTask<T> setCallback(JsonResponseCallback<T> callback) {
		this.callback = callback;
		return this;
	}
	
	/** Date deserializer. */
	private JsonDeserializer<Date> dateDeserializer;
	
	/**
	 * Sets the date deserializer.
	 *
	 * @param dateDeserializer the date deserializer
	 * @return the json task
	 */
	public JsonFileLoadTask<T> setDateDeserializer(JsonDeserializer<Date> dateDeserializer) {
		this.dateDeserializer = dateDeserializer;
		return this;
	}
	
	/**
	 * Inits the gson.
	 *
	 * @return the gson
	 */
	private Gson initGson() {
		GsonBuilder gsonb = new GsonBuilder();
		if (dateDeserializer != null)
			gsonb.registerTypeAdapter(Date.class, dateDeserializer);
		return gsonb.create();
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected T doInBackground(Void... params) {
		T result = null;
		if (validateParams()) {
			Gson gson = initGson();
			String response = null;
			log(fileName);
			// parseJson ignores the null string and reads the file named by fileName.
			result = parseJson(gson, response);
			// The postprocessor is called even when loading failed, and then receives null.
			if (postProcessor != null) {
				performPostprocessing(result);
			}
		}
		return result;
	}

	/**
	 * Performs the postprocessing on the results.
	 *
	 * @param result the result loaded from the file
	 */
	private void performPostprocessing(T result) {
		postProcessor.performPostprocessing(result);
	}

	/**
	 * Reads the cache file and parses it into object of type 'responseType'.
	 *
	 * @param gson the gson
	 * @param response unused
	 * @return the parsed object, or null on failure
	 */
	@SuppressWarnings("unchecked")
	private T parseJson(Gson gson, String response) {
		T result = null;
		try {
			String cacheFileDir = ExternalStorageUtils.getCacheDirectory(ctx).getAbsolutePath();
			// The name is appended directly to the directory path, so fileName needs its own
			// leading separator to end up inside the directory.
			String path = cacheFileDir+fileName;
			
			// A missing file, a read error or invalid JSON ends in the catch, and the result stays
			// null. The reader is closed either way.
			try (BufferedReader reader = new BufferedReader( new FileReader (new File(path)))) {
				result = ((T)gson.fromJson(reader, responseType));
			}
		} catch (Exception e) {
			log("Error parsing JSON: "+e.getMessage());
		}
		return result;
	}

	/**
	 * Validates the parameters.
	 *
	 * @return true, if successful
	 */
	private boolean validateParams() {
		boolean ret = true;
		if (fileName == null) {
			log("Url is null");
			ret = false;
		}
		else if (responseType == null) {
			log("response type (class) is null");
			ret = false;
		}		
		return ret;
	}

	/**
	 * Prints text to log if debug mode enabled.
	 *
	 * @param message the message
	 */
	private void log(String message) {
		if (isDebugMode())
			Log.d(TAG,message);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(T result) {
		super.onPostExecute(result);
		if (callback != null) {
			// Runs on the UI thread. A null result means loading or parsing failed.
			callback.onResponseReceived(result);
		}
	}
	
	/**
	 * Checks if is debug mode enabled.
	 *
	 * @return true, if debug mode is enabled
	 */
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Sets the debug mode.
	 *
	 * @param debugMode the new debug mode
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
	

}
