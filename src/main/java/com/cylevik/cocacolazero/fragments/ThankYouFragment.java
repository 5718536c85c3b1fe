/*
 * Shows a finished-journey screen with two buttons, one starting another journey and one opening
 * the gallery, each forwarding its click to mListener. The views are looked up in initViews before
 * setOnClicks attaches the handlers to those buttons.
 */
package com.cylevik.cocacolazero.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cylevik.cocacolazero.R;
import com.cylevik.cocacolazero.listeners.DashboardListener;

public class ThankYouFragment extends BaseFragment implements
		DashboardListener {

	private Button btnTakeAnotherjourney, btnToGallery;

	public static ThankYouFragment newInstance(Context ctx) {
		return new ThankYouFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_finished_journey, container, false);
		// Registers this fragment as the DashboardListener of mDataManager, though its callbacks
		// below do nothing.
		mDataManager.setDashboardListener(this);

		initViews(v);
		setOnClicks();

		return v;
	}

	private void initViews(View v) {
		btnTakeAnotherjourney = (Button) v.findViewById(R.id.btnTakeAnotherjourney);
		btnToGallery = (Button) v.findViewById(R.id.btnToGallery);
	}

	private void setOnClicks() {
		btnTakeAnotherjourney.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onStartOverJourneyClicked();
			}
		});
		
		btnToGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onGalleryClicked();
			}
		});
	}

	/**
	 * The DashboardListener callbacks are empty here.
	 */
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
