/*
 * Adapter over a status list that it keeps by reference. getView inflates row_status only when no
 * view is recycled, sets the status text, and checks the row whose position equals lastChecked.
 * lastChecked starts at -1, which matches no position, so no row is marked until setlastChecked is
 * called. setlastChecked does not redraw, so the list must be refreshed before a new mark shows.
 */
package com.cylevik.cocacolazero.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.cylevik.cocacolazero.R;
import com.cylevik.cocacolazero.listeners.NavigationListener;
import com.cylevik.cocacolazero.models.StatusObject;

import java.util.ArrayList;

/**
 * A row per status, the tapped one marked. The list is bound when the adapter is made, so it
 * hides the loader that the status page showed.
 */
public class StatusAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<StatusObject> statuses;
	private int lastChecked = -1;

	public StatusAdapter(Context ctx, ArrayList<StatusObject> statuses, NavigationListener listener) {
		this.inflater = LayoutInflater.from(ctx);
		this.statuses = statuses;
		listener.hideFragmentLoader();
	}

	public int getlastChecked() {
		return lastChecked;
	}

	public void setlastChecked(int position) {
		lastChecked = position;
	}

	@Override
	public int getCount() {
		return statuses.size();
	}

	@Override
	public Object getItem(int position) {
		return statuses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
				: inflater.inflate(R.layout.row_status, parent, false));
		row.setText(statuses.get(position).getStatusText());
		row.setChecked(position == lastChecked);
		return row;
	}
}
