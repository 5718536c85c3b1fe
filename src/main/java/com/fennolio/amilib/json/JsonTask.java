package com.fennolio.amilib.json;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.fennolio.amilib.json.interfaces.JsonResponseCallback;
import com.fennolio.amilib.json.interfaces.JsonResponsePostprocessor;
import com.fennolio.amilib.json.interfaces.JsonResponsePreprocessor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * A generic JSON task that has the ability to parse any JSON response. 
 * Both input and output may be processed before and after the JSON parsing respectively.
 * Simply supply a callback to get a notification when the task has been completed.
 * 
 * An Authorization header may be supplied for the request.
 * 
 *
 * @param <T> The type of object that the response needs to be de-serialized.
 */
public class JsonTask<T> extends AsyncTask<Void, Void, T> {
	
	/**
	 * Shared by every task instance, so all of its log lines can be filtered under one tag.
	 */
	final private static String TAG = "JsonTask";
	
	/**
	 * The HTTP method used in the request
	 * 
	 */
	public enum HttpMethod {
		GET, POST, DELETE, PUT
	}
	
	private JsonResponseCallback<T> callback;
	
	private JsonResponsePreprocessor preProcessor;
	
	private JsonResponsePostprocessor<T> postProcessor;
	
	private JsonDeserializer<Date> dateDeserializer;
	
	private ArrayList<DeserializerWrapper> deserializerList;
	
	/**
	 * Default in milliseconds. doHTTPRequest applies it to connect and to read separately, so one
	 * request can take up to about twice this long.
	 */
	private int timeout = 15000;
	
	private Map<String, String> parameters;
	
	private JsonObject paramsObject;
	
	private HttpMethod method = HttpMethod.GET;
	
	private String authHeader;
	
	private boolean debugMode = false;
	
	private Exception error;
	
	private String targetUrl;
	
	private Class<?> responseType;

	/**
	 * The method defaults to GET. responseType is what Gson parses into, and the result is cast to
	 * T without a check, so it must match T.
	 */
	public JsonTask(String url, Class<?> type, JsonResponseCallback<T> callback) {
		this.targetUrl = url;
		this.responseType = type;
		this.callback = callback;
	}
	
	/**
	 * Post-processing, performed after the return of the result
	 */
	public JsonTask<T> setPostprocessor(JsonResponsePostprocessor<T> postProcessor) {
		this.postProcessor = postProcessor;
		return this;
	}
	
	/**
	 * Pre-processing, performed before the parsing of the response
	 */
	public JsonTask<T> setPreprocessor(JsonResponsePreprocessor preProcessor) {
		this.preProcessor = preProcessor;
		return this;
	}
	
	/**
	 * The callback triggered after the task completes its execution
	 */
	public JsonTask<T> setCallback(JsonResponseCallback<T> callback) {
		this.callback = callback;
		return this;
	}
	
	/**
	 * Authorization header, ex: Basic.....
	 */
	public JsonTask<T> setAuthHeader(String headerContent) {
		this.authHeader = headerContent;
		return this;
	}
	
	/**
	 * Connect/read timeout, in milliseconds
	 */
	public JsonTask<T> setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}
	
	/**
	 * Sets the HTTP method to PUT and sets the parameters to send
	 * over HTTP.
	 */
	public JsonTask<T> setPutMethod(JsonObject paramsObject) {
		this.paramsObject = paramsObject;
		this.method = HttpMethod.PUT;
		return this;
	}
	
	/**
	 * Sets the HTTP method to POST and sets the parameters to send
	 * over HTTP.
	 */
	public JsonTask<T> setPostMethod(JsonObject paramsObject) {
		this.paramsObject = paramsObject;
		this.method = HttpMethod.POST;
		return this;
	}
	
	/**
	 * Sets the HTTP method to GET and sets the parameters to send
	 * over HTTP.
	 */
	public JsonTask<T> setGetMethod(Map<String, String> parameters) {
		// The map is turned into a query string and appended to the URL only when the request is
		// made, not here.
		this.parameters = parameters;
		this.method = HttpMethod.GET;
		return this;
	}
	
	/**
	 * Sets the HTTP method to DELETE and sets the parameters to send
	 * over HTTP.
	 */
	public JsonTask<T> setDeleteMethod(Map<String, String> parameters) {
		this.parameters = parameters;
		this.method = HttpMethod.DELETE;
		return this;
	}
	
	/**
	 * Sets a deserializer for java.util.Date object.
	 * This overrides the standard Date deserializer, so
	 * the type of @param dateDeserializer must be
	 * <code>JsonDeserializer<Date></code>.
	 */
	public JsonTask<T> setDateDeserializer(JsonDeserializer<Date> dateDeserializer) {
		this.dateDeserializer = dateDeserializer;
		return this;
	}
	
	/**
	 * Adds a new type adapter for custom deserialization of selected objects.
	 */
	public JsonTask<T> addCustomDeserializer(JsonDeserializer deserializer, Type desType) {
		// The list is created lazily; initGson treats a null list and an empty list the same way.
		if (deserializerList == null)
			deserializerList = new ArrayList<DeserializerWrapper>();
		deserializerList.add(new DeserializerWrapper(deserializer, desType));
		return this;
	}
	
	/**
	 * Initializes the Gson object with any custom type adapters
	 * supplied by the user for this particular task.
	 */
	private Gson initGson() {
		// A new Gson is built on every run, so adapters set before execute() are the ones used.
		GsonBuilder gsonb = new GsonBuilder();

		if (dateDeserializer != null)
			gsonb.registerTypeAdapter(Date.class, dateDeserializer);
		if (deserializerList != null && deserializerList.size() > 0)
			for (DeserializerWrapper wrap : deserializerList) {
				gsonb.registerTypeAdapter(wrap.getDeserializerType(), wrap.getDeserizlier());
			}
		
		return gsonb.create();
	}
	
	/**
	 * Executed on the UI thread, on this point no parameters
	 * need to be set.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	/**
	 * Runs on a separate thread, in this point you should perform 
	 * the following actions in order:
	 * 
	 *  -validate task parameters
	 *  -execute HTTP operation
	 *  -perform pre-processing on text response (before parsing)
	 *  -parse response
	 *  -perform post-processing on current object
	 *  -return current object
	 */
	@Override
	protected T doInBackground(Void... params) {
		// A failed check records the first error through logError, so onPostExecute reports it
		// with onErrorReceived.
		if (!validateParams())
			return null;
		
		Gson gson = initGson();
		
		log(targetUrl);
		String response = doHTTPRequest();
		if (response!=null)
			log(response);
		
		// The pre-processor is called even when response is null. Its output replaces response,
		// so the text parsed below is the pre-processed one.
		if (preProcessor != null)
			response = performPresprocessing(response);
		
		T result = null;
		if (response != null)
			result = parseJson(gson, response);
		
		// This runs on the background thread and also when result is null, for example after a
		// failed request or parse.
		if (postProcessor != null)
			performPostprocessing(result);
		
		return result;
	}
	
	/**
	 * Wrapper for the post-processor.
	 * 
	 */
	private void performPostprocessing(T result) {
		postProcessor.performPostprocessing(result);
	}
	
	/**
	 * Wrapper for the pre-processor.
	 * 
	 */
	private String performPresprocessing(String response) {
		return preProcessor.performPreprocessing(response);
	}
	
	/**
	 * Parses the given text response using the specified
	 * Gson object and returns the resulting object.
	 */
	private T parseJson(Gson gson, String response) {
		T result = null;
		try {
			// This is an unchecked cast. A mismatch between responseType and T is not caught here;
			// it fails later, where the caller uses the result.
			result = (T) gson.fromJson(response, responseType);
		} catch (Exception e) {
			logError("Error parsing JSON: " + e.getMessage());
		}
		
		return result;
	}
	
	private boolean validateParams() {
		if (this.targetUrl == null)
			logError("Url is null");
		else if (this.responseType == null)
			logError("response type (class) is null");
		else if (this.method == null)
			logError("no HTTP method selected!");
		else return true;
		
		return false;
	}
	
	private void log(String string) {
		if (isDebugMode())
			Log.d(TAG, string);
	}
	
	private void logError(String string) {
		// Only the first error is kept, so a later failure cannot hide the one that caused it.
		if (error == null)
			error = new Exception(string);
		if (isDebugMode())
			Log.w(TAG, string);
	}
	
	/**
	 * Converts a map of parameters to a query string,
	 * including the leading '?'.
	 */
	private String getParametersAsQueryString() {	
		// Returning null tells the caller to leave the URL unchanged. A null map and an empty map
		// give the same result.
		if (parameters==null || parameters.size()==0)
			return null;
		
		// Keys and values are URL-encoded, in the map's iteration order. For example, {a=1,
		// b=2 3} builds "?a=1&b=2%203&".
		String res = "?";
		Iterator<String> it = parameters.keySet().iterator();
		
		while (it.hasNext()) {
			String key = it.next();
			String param = parameters.get(key);
			res = res.concat(String.format("%s=%s&", Uri.encode(key), Uri.encode(param)));
		}
		
		// Drops the trailing '&', so "?a=1&b=2&" becomes "?a=1&b=2".
		return res.substring(0, res.length()-1);
	}
	
	private String doHTTPRequest() {
		if (method == HttpMethod.GET || method == HttpMethod.DELETE) {
			String params = getParametersAsQueryString();
			if (params!=null) {
				// targetUrl itself is overwritten, so any later read of it includes the query
				// string.
				targetUrl = targetUrl.concat(params);
			}
		}
		
		URL url = null;
		
		try {
			url = new URL(targetUrl);
		} catch (MalformedURLException e) {
			logError("Malformed URL:" + targetUrl);
			return null;
		}
		
		InputStream is = null;
		HttpURLConnection urlConnection = null;

		try {
            urlConnection = (HttpURLConnection)url.openConnection();
			// Disabled only in debug mode, so repeated requests reach the server instead of a
			// cached copy.
			if (isDebugMode())
				urlConnection.setUseCaches(false);
			
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setRequestMethod(method.name());
			urlConnection.setRequestProperty("Accept", "json,application/json");
			if (authHeader != null)
				urlConnection.setRequestProperty("Authorization", authHeader);
			
			if (method == HttpMethod.POST || method == HttpMethod.PUT) {
				if (paramsObject!=null) {
					Gson gson = new Gson();
					String json = gson.toJson(paramsObject);
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Content-Type", "application/json");
					// The length is the count of UTF-8 bytes, not characters; "é" is one character
					// but two bytes. It must be set before getOutputStream().
					urlConnection.setFixedLengthStreamingMode(json.getBytes("UTF-8").length);
					PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
					out.print(json);
					// Closing the writer completes the body before the response is requested.
					out.close();
				}
			}
            
			is = new BufferedInputStream(urlConnection.getInputStream());
			return readResponse(is);		
		} catch (Exception e) {
			logError("Failed HTTP method: " + method.name() + " " + e.toString());
			return null;
		} finally {
			// This runs after readResponse has returned, because the return value is evaluated
			// before the finally block.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
	
	/**
	 * Reads an input stream and transforms it into a string.
	 * Returns null if reading fails.
	 */
	private String readResponse(InputStream is){
		String res = null;
		
		try {
			StringBuilder sb = new StringBuilder();
			try {
				// readLine drops line breaks, so a multi-line body is joined into one line. This
				// does not affect whitespace between JSON tokens.
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "utf-8"));
				try {
					String line = null;
					while ((line = rd.readLine()) != null) {
						sb.append(line);
					}
					return sb.toString();
				} catch (Exception e) {
					logError("Error while reading: " + e.getMessage());
					//Clean-up
					rd.close();
				}
			} catch (Exception e) {
				logError("Error while reading: " + e.getMessage());
				return res;
			}
			is.close();
		} catch (Exception e) {
			logError("Error while opening input stream" + e.getMessage());
		}
		
		return res;
	}
	
	/**
	 * Invokes the callback and call the proper method you pass in.
	 * If an error was encountered a throwable will be returned, otherwise
	 * the result is guaranteed to be non-null.
	 * 
	 */
	@Override
	protected void onPostExecute(T result) {
		super.onPostExecute(result);
		// An empty body parses to null without an exception. In that case onErrorReceived is
		// called with a null error.
		if (callback != null)
			if (error == null && result!=null)
				callback.onResponseReceived(result);
			else
				callback.onErrorReceived(error);
	}

	/**
	 * When debug mode is set to true HTTP caches are disabled
	 * and more verbose messages in the logcat.
	 * 
	 * @return the debugMode
	 */
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * When debug mode is set to true HTTP caches are disabled
	 * and more verbose messages in the logcat.
	 * 
	 * @param debugMode the debugMode to set
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
	
	/**
	 * Checks if the parameter map or object is set for this task
	 */
	public boolean hasParams() {
		// An empty map still counts as having parameters.
		return (parameters!=null) || (paramsObject!=null);
	}
	
	/**
	 * Returns true if the parameters of <code>task</code>
	 * parameter are equal to this task's parameters. Note
	 * that parameter objects are stringified via the
	 * Gson library.
	 */
	public boolean paramsEqual(JsonTask<T> task) {
		// If either task has a map, only the query strings are compared, and they depend on map
		// order. Otherwise the objects are compared as JSON, where a null object becomes "null".
		// An empty map and a null map both give a null query, so they compare as equal.
		if (!this.hasParams() && !task.hasParams())
			return true;
		
		if (parameters != null || task.parameters != null) {
			String query = this.getParametersAsQueryString();
			String otherQuery = task.getParametersAsQueryString();
			return query == null ? otherQuery == null : query.equals(otherQuery);
		}
			
		//Otherwise stringify both parameter objects as JSON and compare
		Gson gson = new Gson();
		String json = gson.toJson(paramsObject);
		String other = gson.toJson(task.paramsObject);
		
		return json.equals(other);
	}
	
}
