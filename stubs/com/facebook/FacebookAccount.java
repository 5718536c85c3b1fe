// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): see README, "Stand-ins".
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The account that the stand-in signs in: a JSON file (id, first_name, last_name, email,
 * statuses, photos) named by the system property "facebook.account", else the sample beside this
 * file. Posts shared through WebDialog are kept in its feed.
 */
public final class FacebookAccount {

	public static final String SAMPLE = "stubs/facebook-account.json";

	private static final JSONArray feed = new JSONArray();

	public static JSONObject load() throws IOException, JSONException {
		String path = System.getProperty("facebook.account", SAMPLE);
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	/** Keeps a post in the feed; returns its id. */
	public static synchronized String post(JSONObject post) throws IOException, JSONException {
		String id = load().getString("id") + "_" + (feed.length() + 1);
		feed.put(post.put("id", id));
		return id;
	}
}
