package com.cylevik.cocacolazero.utils;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevik.cocacolazero.R;

/**
 * Explains the journey's steps; the close button dismisses it.
 */
public class popUp extends DialogFragment {

	/** The text shown; TakanonPopUp shows the terms instead. */
	protected int textRes = R.string.popup_journey_text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.popup, container, false);
		((TextView) v.findViewById(R.id.popupText)).setText(textRes);
		v.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return v;
	}
}
