/*
 * POSTs {"platform": 2} to the server's gallery endpoint and shows the reply as a plain text list.
 * In the same loop, each video's name goes into the adapter and its address goes into urls, so a
 * row's position also indexes its address. A network error or a malformed reply shows the gallery
 * error toast.
 */
package com.cylevik.cocacolazero;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cylevik.cocacolazero.utils.DialogHelper;
import com.cylevik.cocacolazero.utils.Pref;
import com.cylevik.cocacolazero.web.WebJsonHelper;
import com.fennolio.amilib.utils.VideoUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users' videos, as the campaign server lists them; a tapped one plays on YouTube.
 */
public class GalleryActivity extends ListActivity {

	/**
	 * Entry i is the address for row i of the adapter. Each address is added right after its row's
	 * name.
	 */
	private final ArrayList<String> urls = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);

		JSONObject body = new JSONObject();
		try {
			body.put("platform", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WebJsonHelper.makeJsonRequest(this, Method.POST, Pref.getApiUrl(this) + "gallery", body,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONArray videos = response.getJSONArray("response");
							for (int i = 0; i < videos.length(); i++) {
								JSONObject video = videos.getJSONObject(i);
								adapter.add(video.getString("name"));
								urls.add(video.getString("url"));
							}
						} catch (JSONException e) {
							showError();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showError();
					}
				});
	}

	private void showError() {
		DialogHelper.toast(this, getString(R.string.gallery_error));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The same cut as the commercial's: the id follows "watch?v=".
		String url = urls.get(position);
		// Example: for ".../watch?v=abc123", indexOf finds the start of "watch?v=". Adding its 8
		// characters lands on "abc123", which is passed on as the video id.
		VideoUtils.startYouTube(url.substring(url.indexOf("watch?v=") + 8), this);
	}
}
