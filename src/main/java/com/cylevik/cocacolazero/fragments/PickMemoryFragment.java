/*
 * Shows a text field for the user's memory and hands the entered text to
 * mListener.onMemoryFinished once it passes a length check. The field is prefilled from the last
 * non-null text given to newInstance. onCreateView inflates the layout, registers the fragment
 * with mDataManager, then looks up the views before wiring the button, because the click handler
 * reads mEditText.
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

public class PickMemoryFragment extends BaseFragment implements DashboardListener {

	/**
	 * Static, so the text is shared by every instance and is kept after the fragment is gone,
	 * until newInstance gets another non-null value.
	 */
	private static String memoryText;

	private Button btnContinue;
	private TextView mTextMemory;
	private EditText mEditText;

	public static PickMemoryFragment newInstance(Context ctx,
			String chosenMemoryText) {
		PickMemoryFragment f = new PickMemoryFragment();
		// A null argument leaves the earlier text in place, so the field is still prefilled with
		// what was set before.
		if (chosenMemoryText != null) {
			memoryText = chosenMemoryText;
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
		View v = inflater.inflate(R.layout.frag_pick_memory, container, false);
		mDataManager.setDashboardListener(this);

		initViews(v);
		setOnClicks();

		return v;
	}

	private void initViews(View v) {
		btnContinue = (Button) v.findViewById(R.id.btnContinue);
		mTextMemory = (TextView) v
				.findViewById(R.id.textViewPickSlogenTitle1);
		mEditText = (EditText) v.findViewById(R.id.editTextMemory);
		if (memoryText != null) {
			mEditText.setText(memoryText);
		}
		BatchUtils.batchSetTypeface(CocaColaApp.narkisBold, mTextMemory);
	}

	private void setOnClicks() {
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mEditText.getText().toString();
				// Only text of 1 to 245 characters is passed on. Three spaces count as three
				// characters and are accepted, while an empty field or 246 characters gets a toast
				// and the user stays here.
				if (text == null || text.isEmpty()) {
					DialogHelper.toast(getActivity(), getString(R.string.error_no_remember_you_Text));
				} else if (text.length() > 245){
					DialogHelper.toast(getActivity(), getString(R.string.error_remember_too_long));
				} else {
					mListener.onMemoryFinished(text);
				}
			}
		});
	}

	/**
	 * The DashboardListener callbacks do nothing on this screen.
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
