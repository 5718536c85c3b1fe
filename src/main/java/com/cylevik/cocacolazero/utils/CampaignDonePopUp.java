/*
 * Reuses the shared popup layout, showing the campaign-done text with the close button relabelled
 * as exit. The dialog is made non-cancelable, so back presses and outside taps leave it up. A tap
 * on the button dismisses the dialog first and then calls the listener, if one was set.
 */
package com.cylevik.cocacolazero.utils;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cylevik.cocacolazero.R;

/**
 * Says that the campaign has ended; its button hands the exit to the listener.
 */
public class CampaignDonePopUp extends DialogFragment {

	/**
	 * May stay null; the click handler checks before calling it.
	 */
	private CampaignFinishedExitListener listener;

	public void setListener(CampaignFinishedExitListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setCancelable(false);
		View v = inflater.inflate(R.layout.popup, container, false);
		((TextView) v.findViewById(R.id.popupText)).setText(R.string.campaign_done_text);
		Button btnExit = (Button) v.findViewById(R.id.btnClose);
		btnExit.setText(R.string.exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				if (listener != null) {
					listener.OnExitPopUpCampaign();
				}
			}
		});
		return v;
	}
}
