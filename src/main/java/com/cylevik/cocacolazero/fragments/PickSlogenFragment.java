/*
 * Shows a text field and hands the entered text to mListener.onSlogenFinished once it passes a
 * length check. The field is prefilled from the last non-null value given to newInstance. Views
 * are looked up in initViews before setOnClicks wires the button, because the click handler reads
 * mEditText.
 */
package com.cylevik.cocacolazero.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennolio.amilib.utils.BatchUtils;
import com.cylevik.cocacolazero.CocaColaApp;
import com.cylevik.cocacolazero.R;
import com.cylevik.cocacolazero.listeners.DashboardListener;
import com.cylevik.cocacolazero.utils.DialogHelper;

public class PickSlogenFragment extends BaseFragment implements
		DashboardListener {

	/**
	 * Static, so it keeps its value across instances, and a null oldSlogen in newInstance leaves
	 * it unchanged.
	 */
	private static String chosenSlogen;

	private Button btnContinue;
	private TextView mSlogenTitle1;
	private EditText mEditText;

	public static PickSlogenFragment newInstance(Context ctx, String oldSlogen) {
		PickSlogenFragment f = new PickSlogenFragment();
		if (oldSlogen != null) {
			chosenSlogen = oldSlogen;
		}
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_pick_slogen, container, false);
		mDataManager.setDashboardListener(this);

		initViews(v);
		setOnClicks();

		return v;
	}

	private void initViews(View v) {
		btnContinue = (Button) v.findViewById(R.id.btnContinue);
		mSlogenTitle1 = (TextView) v
				.findViewById(R.id.textViewPickSlogenTitle1);
		mEditText = (EditText) v.findViewById(R.id.editTextSlogen);
		if (chosenSlogen != null) {
			mEditText.setText(chosenSlogen);
		}
		BatchUtils.batchSetTypeface(CocaColaApp.narkisBold, mSlogenTitle1);
	}

	private void setOnClicks() {
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mEditText.getText().toString();
				// Only 1 to 50 characters are accepted. Exactly 50 goes on to onSlogenFinished,
				// while 51 characters or an empty field shows a toast and keeps the user here.
				if (text == null || text.isEmpty()) {
					DialogHelper.toast(getActivity(), getString(R.string.error_no_enter_slogen));
				} else if (text.length() > 50){
					DialogHelper.toast(getActivity(), getString(R.string.error_slogn_too_long));
				} else {
					mListener.onSlogenFinished(text);
				}
			}
		});
	}

	/**
	 * The DashboardListener callbacks are left empty on this screen.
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
