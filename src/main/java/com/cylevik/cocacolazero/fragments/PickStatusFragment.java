/*
 * Lists the user's recent Facebook statuses and lets one be picked and handed to
 * mListener.onStatusPicked. getData first takes the list cached in mDataManager. Only when that
 * list is null or empty does it ask the Graph API for up to 10 statuses, fill mStatusList from the
 * reply, build the StatusAdapter and cache the list back. Item clicks record the chosen row in the
 * adapter, and the continue button reads that row from mStatusList, so the adapter and mStatusList
 * must hold the same list.
 */
package com.cylevik.cocacolazero.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.cylevik.cocacolazero.R;
import com.cylevik.cocacolazero.adapters.StatusAdapter;
import com.cylevik.cocacolazero.listeners.DashboardListener;
import com.cylevik.cocacolazero.models.StatusObject;
import com.cylevik.cocacolazero.utils.DialogHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickStatusFragment extends BaseFragment implements
		DashboardListener {

	private Button btnContinue;
	private StatusAdapter mAdapter;
	private ListView mListView;
	private ArrayList<StatusObject> mStatusList = new ArrayList<StatusObject>();

	public static PickStatusFragment newInstance(Context ctx) {
		return new PickStatusFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_pick_status, container, false);
		mDataManager.setDashboardListener(this);

		initViews(v);
		setOnClicks();
		// getData runs after initViews because it uses mListView.
		getData();

		return v;
	}

	private void getData() {
		mStatusList = mDataManager.getStatusList();
		// A null list from mDataManager is replaced by a new one, so the reply has a list to be
		// added to.
		if (mStatusList == null ||mStatusList.size() == 0){
			if (mStatusList == null) {
				mStatusList = new ArrayList<StatusObject>();
			}
			mListener.showFragmentLoader();
			Bundle params = new Bundle();
			params.putString("limit", "10");
			// Fetch the user's latest statuses from the Graph API
			new Request(Session.getActiveSession(), "me/statuses", params,
					HttpMethod.GET, new Request.Callback() {
						public void onCompleted(Response response) {
							// The user may have left the page before the answer came.
							if (getActivity() == null) {
								return;
							}
							if (response.getGraphObject() != null) {
								JSONObject json = response.getGraphObject()
										.getInnerJSONObject();
								try {
									JSONArray statusJsonArray = json.getJSONArray("data");
									for (int i=0 ; i<statusJsonArray.length() ; i++) {
										JSONObject jsonObject = statusJsonArray.getJSONObject(i);
										String message = null;
										try {
											// A status without a message throws here and is
											// skipped below, as is one whose message is empty.
											message = jsonObject.getString("message");
										} catch (Exception e) {
										}
										if (message != null && !message.isEmpty()) {
											StatusObject status = new StatusObject(
													false, message, "" + (i+1));
											mStatusList.add(status);
										}
									}
									mAdapter = new StatusAdapter(
											getActivity(), mStatusList,
											mListener);
									mListView.setAdapter(mAdapter);
									// Caching the list lets the next getData call show it at once,
									// without a request.
									mDataManager.setStatusList(mStatusList);
								} catch (JSONException e) {
									e.printStackTrace();
									showStatusError();
								}
							} else {
								showStatusError();
							}
						}
					}).executeAsync();
		} else {
			mAdapter = new StatusAdapter(
					getActivity(), mStatusList,
					mListener);
			mListView.setAdapter(mAdapter);
		}
		// mAdapter is null until a list has been built, hence the check before marking the clicked
		// row.
		mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				if (mAdapter != null) {
					mAdapter.setlastChecked(pos);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void initViews(View v) {
		btnContinue = (Button) v.findViewById(R.id.btnContinue);
		mListView = (ListView) v.findViewById(R.id.listViewStatus);
		mListener.showFragmentLoader();
	}

	private void setOnClicks() {
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No list is shown until the statuses have come, so nothing is checked before that.
				int pos = mAdapter != null ? mAdapter.getlastChecked() : -1;
				// A pos of -1 means nothing was chosen. A pos of 2, for example, sends the text of
				// the third entry of mStatusList.
				if (pos <= 10 && pos >= 0) {
					String statusText = mStatusList.get(pos).getStatusText();
					mListener.onStatusPicked(statusText);
				} else {
					DialogHelper.toast(getActivity(), getString(R.string.error_no_chosen_status));
				}
			}
		});
	}

	/** The statuses could not be had: the loader goes and the user is told. */
	private void showStatusError() {
		mListener.hideFragmentLoader();
		DialogHelper.toast(getActivity(), getString(R.string.error_no_enough_memory));
	}

	@Override
	public void showError(Exception error) {

	}

	@Override
	public void onGuestUser() {

	}

	@Override
	public void criticalError(Exception error) {

	}
}
