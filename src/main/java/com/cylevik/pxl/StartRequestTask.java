/*
 * A TimerTask that, when run by a Timer, sends one Start event for its stored context through
 * CylevikTracker.sendStartRequest.
 */
package com.cylevik.pxl;

import android.content.Context;

import java.util.TimerTask;

class StartRequestTask extends TimerTask {
	private final Context context;

	StartRequestTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		CylevikTracker.sendStartRequest(context);
	}
}
