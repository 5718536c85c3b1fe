/*
 * Builds a grid of the signed-in user's Facebook photos and returns one to the caller. The grid is
 * made in code and its adapter starts empty. An asynchronous Graph request for me/photos then
 * fills it, and the adapter redraws as items are added. Each item is the photo's JSON object: its
 * picture field gives the thumbnail, and its source field gives the address sent back on a tap.
 */
package com.cylevik.cocacolazero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's Facebook photos; the tapped one's address goes back as "photoUrl".
 */
public class FBPhotoPickerActivity extends Activity {

	private ArrayAdapter<JSONObject> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridView grid = new GridView(this);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(200);
		adapter = new ArrayAdapter<JSONObject>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled cell when the grid offers one. Layout params and scale type
				// are still set every time, so recycled and new cells look the same.
				ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
				image.setLayoutParams(new GridView.LayoutParams(200, 200));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				UrlImageViewHelper.setUrlDrawable(image, getItem(position).optString("picture"));
				return image;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("photoUrl", adapter.getItem(position).optString("source")));
				finish();
			}
		});
		setContentView(grid);

		new Request(Session.getActiveSession(), "me/photos", null, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				// Without a graph object nothing is added and the grid stays empty. A JSON error
				// stops the loop at that item but keeps the photos already added.
				if (response.getGraphObject() != null) {
					try {
						JSONArray photos = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
						for (int i = 0; i < photos.length(); i++) {
							adapter.add(photos.getJSONObject(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).executeAsync();
	}
}
