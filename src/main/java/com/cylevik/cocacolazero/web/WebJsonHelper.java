/*
 * Adds a Volley JSON request to a queue. The queue is created on first use from the application
 * context, and every later call shares it.
 */
package com.cylevik.cocacolazero.web;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * JSON calls to the campaign server, all on one app-wide Volley queue.
 */
public class WebJsonHelper {

	private static RequestQueue queue;

	public static void makeJsonRequest(Context ctx, int method, String url, JSONObject body,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		if (queue == null) {
			// Uses the application context so the static queue does not keep the first caller's
			// activity alive.
			queue = Volley.newRequestQueue(ctx.getApplicationContext());
		}
		queue.add(new JsonObjectRequest(method, url, body, listener, errorListener));
	}
}
