// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): see README, "Stand-ins".
package com.facebook.model;

import org.json.JSONObject;

/** The signed-in user's profile. */
public class GraphUser extends GraphObject {

	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return json.optString("id", null);
	}

	public String getFirstName() {
		return json.optString("first_name", null);
	}

	public String getLastName() {
		return json.optString("last_name", null);
	}
}
