package com.fennolio.amilib.data;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

/**
 * Activity that keeps a DataManagerService bound while it is started: it binds in onStart and
 * unbinds in onStop. Subclasses get onServiceConnected once mService is usable.
 */
public abstract class BaseDataActivity extends FragmentActivity {
	
	protected boolean debugMode = true;
	protected boolean mBound = false;
	protected DataManagerService mService;
	
	protected abstract void onServiceConnected();
	protected abstract void onServiceDisconnected();
	
	/** The services connection. */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// This cast only holds because the service runs in the same process and its onBind
			// returns a DataServiceBinder.
			DataManagerService.DataServiceBinder binder = (DataManagerService.DataServiceBinder) service;
			mService = binder.getService();
			mBound = true;
			// mService and mBound are set before the subclass hook, so the hook may use mService
			// right away.
			BaseDataActivity.this.onServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The binding stays until unbindService, so mBound stays true.
			BaseDataActivity.this.onServiceDisconnected();
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// The flag prevents a second unbind, which would throw.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		bindToDataService();
		
	}
	
	private void bindToDataService() {
		Intent intent = new Intent(this, DataManagerService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running. The binding holds from
		// here on, before the connection comes up, so onStop releases it either way.
		mBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
	}
	
}
