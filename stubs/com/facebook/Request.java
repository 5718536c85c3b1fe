// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): see README, "Stand-ins".
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Graph requests answered from the stand-in account: "me" (its email only with that
 * permission), "me/statuses" and "me/photos" (honouring "limit"), each only while the session
 * is open. Answers come on the main thread.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	/**
	 * The HTTP method is ignored, so every path is answered as a read.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.callback = callback;
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject me = response.getGraphObject();
				callback.onCompleted(me == null ? null : new GraphUser(me.getInnerJSONObject()), response);
			}
		}).executeAsync();
	}

	/**
	 * Unlike the SDK, which runs the request in a background task that it returns, this answers at
	 * once on the calling thread and returns nothing; only the callback goes to the main thread.
	 */
	public void executeAsync() {
		final Response response = execute();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(response);
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookException("Session is not open"));
		}
		try {
			JSONObject account = FacebookAccount.load();
			JSONObject answer = new JSONObject();
			if (graphPath.equals("me")) {
				for (String key : new String[] { "id", "first_name", "last_name", "email" }) {
					if (!key.equals("email") || session.permissions.contains("email")) {
						answer.putOpt(key, account.opt(key));
					}
				}
			} else if (graphPath.equals("me/statuses") || graphPath.equals("me/photos")) {
				JSONArray all = account.optJSONArray(graphPath.substring(3));
				if (all == null) {
					all = new JSONArray();
				}
				int limit = Integer.parseInt(parameters.getString("limit", "" + all.length()));
				JSONArray data = new JSONArray();
				for (int i = 0; i < all.length() && i < limit; i++) {
					data.put(all.get(i));
				}
				answer.put("data", data);
			} else {
				return new Response(null, new FacebookException("Unknown path " + graphPath));
			}
			return new Response(new GraphObject(answer), null);
		} catch (Exception e) {
			return new Response(null, new FacebookException(e));
		}
	}
}
