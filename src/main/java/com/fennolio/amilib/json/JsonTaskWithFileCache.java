package com.fennolio.amilib.json;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.fennolio.amilib.json.interfaces.JsonResponseCallback;
import com.fennolio.amilib.json.interfaces.JsonResponsePostprocessor;
import com.fennolio.amilib.json.interfaces.JsonResponsePreprocessor;
import com.fennolio.amilib.utils.ExternalStorageUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Like JsonTask, but stores each successfully parsed response
 * in a local cache file.
 * 
 * @see JsonTask
 *
 * @param <T> The type of object that the response needs to be de-serialized.
 */
public class JsonTaskWithFileCache<T> extends AsyncTask<Void, Void, T> {
	
	/**
	 * Same tag as JsonTask, so logs from both classes appear under one filter.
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
	private Map<String, String> parameters;
	private JsonObject paramsObject;
	private HttpMethod method = HttpMethod.GET;
	private boolean debugMode = false;
	private String targetUrl;
	private Class<?> responseType;
	private Context ctx;
	private String fileName;
	

	/**
	 * 
	 * @param url 
	 * 			  address of the target resource
	 * @param type
	 * 			  the class type that we want to deserialize this resource into
	 * @param callback
	 * 			  the invoked callback on the GUI thread
	 * @param ctx
	 * 			  the context used for saving the local cache file
	 * @param fileName
	 * 			  the name of the local cache file
	 */
	public JsonTaskWithFileCache(String url, Class<?> type, JsonResponseCallback<T> callback, Context ctx, String fileName) {
		this.targetUrl = url;
		this.responseType = type;
		this.callback = callback;
		this.ctx = ctx;
		this.fileName = fileName;
	}
	
	/**
	 * Post-processing, performed after the return of the result
	 */
	public JsonTaskWithFileCache<T> setPostprocessor(JsonResponsePostprocessor<T> postProcessor) {
		this.postProcessor = postProcessor;
		return this;
	}
	
	/**
	 * Pre-processing, performed before the parsing of the response
	 */
	public JsonTaskWithFileCache<T> setPreprocessor(JsonResponsePreprocessor preProcessor) {
		this.preProcessor = preProcessor;
		return this;
	}
	
	/**
	 * The callback triggered after the task completes its execution
	 */
	public JsonTaskWithFileCache<T> setCallback(JsonResponseCallback<T> callback) {
		this.callback = callback;
		return this;
	}
	
	/**
	 * Sets the HTTP method to PUT and sets the parameters to send
	 * over HTTP.
	 */
	public JsonTaskWithFileCache<T> setPutMethod(JsonObject paramsObject) {
		this.paramsObject = paramsObject;
		this.method = HttpMethod.PUT;
		return this;
	}
	
	/**
	 * Sets the HTTP method to POST and sets the parameters to send
	 * over HTTP.
	 */
	public JsonTaskWithFileCache<T> setPostMethod(JsonObject paramsObject) {
		this.paramsObject = paramsObject;
		this.method = HttpMethod.POST;
		return this;
	}
	
	/**
	 * Sets the HTTP method to GET and sets the parameters to send
	 * over HTTP.
	 */
	public JsonTaskWithFileCache<T> setGetMethod(Map<String, String> parameters) {
		this.parameters = parameters;
		this.method = HttpMethod.GET;
		return this;
	}
	
	/**
	 * Sets the HTTP method to DELETE and sets the parameters to send
	 * over HTTP.
	 */
	public JsonTaskWithFileCache<T> setDeleteMethod(Map<String, String> parameters) {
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
	public JsonTaskWithFileCache<T> setDateDeserializer(JsonDeserializer<Date> dateDeserializer) {
		this.dateDeserializer = dateDeserializer;
		return this;
	}
	
	/**
	 * Initializes the Gson object
	 */
	private Gson initGson() {
		// Only the Date adapter can be customised here; this class has no list of custom
		// deserializers.
		GsonBuilder gsonb = new GsonBuilder();

		if (dateDeserializer != null)
			gsonb.registerTypeAdapter(Date.class, dateDeserializer);
		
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
		// This class keeps no error. Every failure path ends with a null result, which is handed
		// to the callback.
		if (!validateParams())
			return null;
		
		Gson gson = initGson();
		
		log(targetUrl);
		// If the request failed, readResponse receives null, and its outer catch turns that into a
		// null response.
		String response = doHTTPRequest();
		
		if (preProcessor != null)
			response = performPresprocessing(response);
		
		T result = null;
		if (response != null)
			result = parseJson(gson, response);
		
		// in case we get the valid result, store to local cache
		if (result != null) {
			// The pre-processed response text is stored, not the parsed object. It is saved only
			// when parsing gave a non-null result, and before post-processing runs.
			ExternalStorageUtils.saveStringToCache(ctx, response, fileName);
		}
		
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
			result = (T) gson.fromJson(response, responseType);
		} catch (Exception e) {
			// Parse failures are logged only in debug mode and otherwise just give a null result.
			log("Error parsing JSON: " + e.getMessage());
		}
		
		return result;
	}
	
	private boolean validateParams() {
		if (this.targetUrl == null)
			log("Url is null");
		else if (this.responseType == null)
			log("response type (class) is null");
		else if (this.method == null)
			log("no HTTP method selected!");
		else return true;
		
		return false;
	}
	
	private void log(String string) {
		if (isDebugMode())
			Log.d(TAG, string);
	}
	
	/**
	 * Converts a map of parameters to a query string,
	 * including the leading '?'.
	 */
	private String getParametersAsQueryString() {	
		if (parameters==null || parameters.size()==0)
			return null;
		
		String res = "?";
		Iterator<String> it = parameters.keySet().iterator();
		
		while (it.hasNext()) {
			String key = it.next();
			String param = parameters.get(key);
			res = res.concat(String.format("%s=%s&", Uri.encode(key), Uri.encode(param)));
		}
		
		return res.substring(0, res.length()-1);
	}
	
	private String doHTTPRequest() {
		// A new client is created for every request, and no timeout is configured on it here. It
		// is shut down once the response has been read.
		HttpClient client = new DefaultHttpClient();
		HttpRequestBase request = null;
		
		switch (method) {
		case POST:
		case PUT:
			request = method == HttpMethod.POST ? new HttpPost(targetUrl) : new HttpPut(targetUrl);
			if (paramsObject!=null) {
				StringEntity entity = null;
				try {
					Gson gson = new Gson();
					entity = new StringEntity(gson.toJson(paramsObject), "utf-8");
				} catch (UnsupportedEncodingException e) {
					Log.d("UnsupportedEncodingException", e.getMessage());
				}
				
				entity.setContentType("application/json");
				((HttpEntityEnclosingRequestBase)request).setEntity(entity);
			}
			break;
		case GET:
		case DELETE:
			//init GET parameters and append them to the target url
			String params = getParametersAsQueryString();
			if (params!=null) {
				// targetUrl is overwritten before the HttpGet is built, so later reads include the
				// query string.
				targetUrl = targetUrl.concat(params);
			}
			request = method == HttpMethod.GET ? new HttpGet(targetUrl) : new HttpDelete(targetUrl);
		// GET and DELETE fall through into default, which only breaks.
		default:
			break;
		}
		
		request.setHeader("Accept", "json,application/json");
		
		HttpResponse response = null;
		try {
			// On failure, response stays null, and readResponse handles that case.
			response = client.execute(request);
		} catch (Exception e) {
			log("Failed HTTP method GET" + e.getMessage());
		}
		
		String text = readResponse(response);
		client.getConnectionManager().shutdown();
		return text;
	}
	
	private String readResponse(HttpResponse response){
		String res = null;
		
		try {
			InputStream content = response.getEntity().getContent();
			StringBuilder sb = new StringBuilder();
			try {
				// As in JsonTask, readLine drops line breaks, so the stored and parsed text is the
				// body joined into one line.
				BufferedReader rd = new BufferedReader(new InputStreamReader(content, "utf-8"));
				try {
					String line = null;
					while ((line = rd.readLine()) != null) {
						sb.append(line);
					}
					res = sb.toString();
				} catch (Exception e) {
					if (isDebugMode())
						Log.e(TAG, e.getMessage());
					//Clean-up
					rd.close();
				}
			} catch (Exception e) {
				if (isDebugMode())
					Log.e(TAG, "Error while reading: " + e.getMessage());
				return res;
			}
			content.close();
		} catch (Exception e) {
			if (isDebugMode())
				Log.e(TAG, "Error while opening input stream" + e.getMessage());
		}
		
		return res;
	}
	
	/**
	 * Invokes the callback with the result, which is null
	 * if the request or the parsing failed.
	 * 
	 */
	@Override
	protected void onPostExecute(T result) {
		super.onPostExecute(result);
		// Success and failure both go to onResponseReceived. On failure the result is null, so the
		// callback must check for null.
		if (callback != null)
			callback.onResponseReceived(result);
	}

	/**
	 * @return the debugMode
	 */
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * @param debugMode the debugMode to set
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
	
}
