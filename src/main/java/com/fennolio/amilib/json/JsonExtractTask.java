package com.fennolio.amilib.json;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.fennolio.amilib.json.interfaces.JsonResponseCallback;
import com.fennolio.amilib.json.interfaces.JsonResponseExtractor;
import com.fennolio.amilib.json.interfaces.JsonResponsePostprocessor;
import com.fennolio.amilib.json.interfaces.JsonResponsePreprocessor;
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
 * Fetches JSON over HTTP, parses it and passes it through an extractor.
 *
 * @param <R> the parsed response type
 * @param <E> the extracted result type
 */
public class JsonExtractTask<R,E> extends AsyncTask<Void, Void, E> {
	
	/**
	 * The Enum HttpMethod.
	 */
	public static enum HttpMethod {
		
		/** The GET. */
		GET, 
 /** The POST. */
 POST, 
 /** The DELETE. */
 DELETE, 
 /** The PUT. */
 PUT;
	}
	
	/** The tag for logs. */
	private static final String TAG = "JsonTask";
	
	/** The target url */
	private String targetUrl;
	
	/** The return type of json. */
	private Class<?> responseType;
	
	/** The callback after doInBackground finished. */
	private JsonResponseCallback<E> callback;
	
	/** The debug mode enabled. */
	private boolean debugMode = false;
	
	
	/** The method. */
	private HttpMethod method = HttpMethod.GET;
	
	/** The parameters to send in the request. */
	private Map<String, String> parameters;
	
	/**
	 * JSON body sent by POST and PUT.
	 */
	private JsonObject paramsObject;
	
	/**
	 * Instantiates a new json task.
	 *
	 * @param url the url to use
	 * @param type the json return type
	 * @param callback the response callback
	 * @param extractor the extractor for the parsed response
	 */
	public JsonExtractTask(String url, Class<?> type, JsonResponseCallback<E> callback,JsonResponseExtractor<R, E> extractor) {
		targetUrl = url;
		responseType = type;
		this.callback = callback;
		this.extractor = extractor;
	}
	
	/** Extractor for the data. */
	private JsonResponseExtractor<R, E> extractor;
	
	public JsonExtractTask<R,E> setPostprocessor(JsonResponsePostprocessor<R> postProcessor) {
		this.postProcessor = postProcessor;
		return this;
	}
	
	public JsonExtractTask<R,E> setPreprocessor(JsonResponsePreprocessor preProcessor) {
		this.preProcessor = preProcessor;
		return this;
	}
	
	/** The response postprocessor */
	private JsonResponsePostprocessor<R> postProcessor;
	
	/** The response preprocessor */
	private JsonResponsePreprocessor preProcessor;
	
	/**
	 * Sets the response callback, overriding the existing one (if exists).
	 *
	 * @param callback the new callback
	 * @return the json task
	 */
	public JsonExtractTask<R,E> setCallback(JsonResponseCallback<E> callback) {
		this.callback = callback;
		return this;
	}
	
	/**
	 * Sets the put method, with the given JSON body.
	 *
	 * @param paramsObject the JSON body to send in the put request
	 * @return the json task
	 */
	public JsonExtractTask<R,E> setPutMethod(JsonObject paramsObject) {
		this.paramsObject = paramsObject;
		method = HttpMethod.PUT;
		return this;
	}
	
	/**
	 * Sets the post method, with the given JSON body.
	 *
	 * @param paramsObject the JSON body to send in the post request
	 * @return the json task
	 */
	public JsonExtractTask<R,E> setPostMethod(JsonObject paramsObject) {
		this.paramsObject = paramsObject;
		method = HttpMethod.POST;
		return this;
	}
	
	/**
	 * Sets the get method, with the given params.
	 *
	 * @param parameters the parameters to pass in the request
	 * @return the json task
	 */
	public JsonExtractTask<R,E> setGetMethod(Map<String, String> parameters) {
		this.parameters = parameters;
		// Query parameters are appended to the URL when the request is built.
		method = HttpMethod.GET;
		return this;
	}
	
	/**
	 * Sets the delete method, with the given params.
	 *
	 * @param parameters the parameters to pass in the request
	 * @return the json task
	 */
	public JsonExtractTask<R,E> setDeleteMethod(Map<String, String> parameters) {
		this.parameters = parameters;
		method = HttpMethod.DELETE;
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
	public JsonExtractTask<R,E> setDateDeserializer(JsonDeserializer<Date> dateDeserializer) {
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
	protected E doInBackground(Void... params) {
		// Returns null when validation fails, no body is read, or parsing fails. The callback
		// still receives that null.
		E output = null;
		if (validateParams()) {
			Gson gson = initGson();
			String response = null;
			log(targetUrl);
			R result = null;
			response = doHTTPRequest();
			// The preprocessor receives the raw string, which may be null. Its output is what is
			// parsed afterwards.
			if (preProcessor !=null) {
				response = performPresprocessing(response);
			}
			if (response != null) {
				result = parseJson(gson, response);
			}
			// The postprocessor is called even when parsing failed, and then receives null.
			if (postProcessor != null) {
				performPostprocessing(result);
			}
			if (result != null) {
				output = performExtraction(result);	
			}
		}
		return output;
	}

	/**
	 * Perform the extraction by the extractor.
	 *
	 * @param result - result from JSON (json format engine)
	 * @return extraction result
	 */
	private E performExtraction(R result) {
		return extractor.performExtraction(result);
	}

	/**
	 * Performs the postprocessing on the results.
	 *
	 * @param result the result from the server
	 */
	private void performPostprocessing(R result) {
		postProcessor.performPostprocessing(result);
	}

	/**
	 * Performs preprocessing on the raw response, before it is parsed.
	 *
	 * @param response the response
	 */
	private String performPresprocessing(String response) {
		return preProcessor.performPreprocessing(response);
	}

	/**
	 * Parses the given string into object of type 'responseType'.
	 *
	 * @param gson the gson
	 * @param response the response
	 * @return the parsed object, or null on failure
	 */
	@SuppressWarnings("unchecked")
	private R parseJson(Gson gson, String response) {
		R result = null;
		try {
			// Unchecked cast: responseType has to be R's class, or a ClassCastException appears
			// later where R is used.
			result = ((R)gson.fromJson(response, responseType));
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
		if (targetUrl == null) {
			log("Url is null");
			ret = false;
		}
		else if (responseType == null) {
			log("response type (class) is null");
			ret = false;
		}
		else if (method == null) {
			log("no HTTP method selected!");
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
	
	/**
	 * Gets the parameters as query string.
	 *
	 * @return the parameters as query string
	 */
	private String getParametersAsQueryString() {
		// Example: {a=1, b=2} becomes "?a=1&b=2". Pairs follow the map's iteration order, and
		// keys and values are URL-encoded.
		if (parameters == null || parameters.size() == 0)
			return null;
		String res = "?";
		Iterator<String> it = parameters.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String param = parameters.get(key);
			res = res.concat(String.format("%s=%s&",Uri.encode(key),Uri.encode(param)));
		}
		// Removes the trailing "&" left by the last pair.
		res = res.substring(0, res.length()-1);
		return res;
	}
	
	
	/**
	 * Do the HTTP request according to the current configurations.
	 *
	 * @return the response
	 */
	private String doHTTPRequest() {
		HttpClient client = new DefaultHttpClient();
		HttpRequestBase request = null;
		switch (method) {
			case GET:
			case DELETE:
				String params = getParametersAsQueryString();
				// Changes targetUrl itself, so later log output shows the URL with the query
				// attached.
				if (params!= null)
					targetUrl = targetUrl + params;
				request = method == HttpMethod.GET ? new HttpGet(targetUrl) : new HttpDelete(targetUrl);
				break;
			case POST:
			case PUT:
				HttpEntityEnclosingRequestBase post = method == HttpMethod.POST ? new HttpPost(targetUrl) : new HttpPut(targetUrl);
				if (paramsObject != null) {
					StringEntity postParams = null;
					try {
						Gson gson = new Gson();
						postParams = new StringEntity(gson.toJson(paramsObject),"utf-8");
						
						
					} catch (UnsupportedEncodingException e) {
						Log.d("UnsupportedEncodingException", e.getMessage());
					}
					postParams.setContentType("application/json");
				    post.setEntity(postParams);
				}
				request = post;
				break;
	
		default:
			break;
		}
		// Set after the switch, so it applies to every method that built a request.
		request.setHeader("Accept", "json,application/json");
		HttpResponse response = null;
		try {
			// If the request throws, response stays null. readResponse then returns null from its
			// first catch.
			response = client.execute(request);
		} catch (Exception e) {
			log("Failed HTTP method GET"+e.getMessage());
		}
		String text = readResponse(response);
		client.getConnectionManager().shutdown();
		return text;
	}
	
	/**
	 * Reads the HTTP request response to string.
	 *
	 * @param response the response
	 * @return the response as string
	 */
	private String readResponse(HttpResponse response) {
		String text = null;
		InputStream content;
		StringBuilder sb;
		try {
			content = response.getEntity().getContent();
			sb = new StringBuilder();
		} catch (Exception e) {
			if (isDebugMode())
				Log.e(TAG, "Error while opening input stream"+e.getMessage());
			return text;
		}
		BufferedReader rd;
		try {
			// The body is decoded as UTF-8 whatever charset the server declares.
			rd  = new BufferedReader(new InputStreamReader(content,"utf-8"));
		} catch (Exception e) {
			if (isDebugMode())
				Log.e(TAG, "Error while reading: "+e.getMessage());
			return text;
		}
		try {
			String line;
			// readLine drops line breaks, so the text is joined into one line. This does not
			// change the meaning of the JSON.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			text = sb.toString();
		} catch (Exception e) {
			try {
				if (isDebugMode())
					Log.e(TAG, e.getMessage());
				rd.close();
			} catch (Exception closeError) {
				if (isDebugMode())
					Log.e(TAG, "Error while reading: "+closeError.getMessage());
				return text;
			}
		}
		try {
			content.close();
		} catch (Exception e) {
			if (isDebugMode())
				Log.e(TAG, "Error while opening input stream"+e.getMessage());
		}
		return text;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(E result) {
		// Runs on the UI thread, so the callback can touch views.
		super.onPostExecute(result);
		if (callback != null) {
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
