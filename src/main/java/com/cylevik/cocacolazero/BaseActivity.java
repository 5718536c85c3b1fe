/*
 * Base for the app's main screen. onCreate gets the shared DataManager from the Application, wraps
 * the status callback in a UiLifecycleHelper and installs the side menu. The helper is then given
 * onCreate, onResume and onPause, and each change it reports is passed to the subclass's
 * onSessionStateChange.
 */
package com.cylevik.cocacolazero;

import android.os.Bundle;

import com.cylevik.cocacolazero.fragments.MenuFragment;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * MainActivity's base: puts MenuFragment behind the content as the sliding menu, and drives the
 * Facebook session through its lifecycle, reporting each change to onSessionStateChange.
 */
public abstract class BaseActivity extends SlidingFragmentActivity {

	/**
	 * True from onResume until onPause. It is set before the helper's onResume and cleared after
	 * its onPause, so session callbacks made inside those calls see the screen as resumed.
	 */
	protected boolean isResumed;
	protected boolean slidingEnabled;
	protected DataManager mDataManager;

	private UiLifecycleHelper uiHelper;

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataManager = ((CocaColaApp) getApplication()).getDataManager();
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		setBehindContentView(R.layout.menu_frame);
		// This runs only on a fresh start. After a restore, the fragment manager brings back the
		// old MenuFragment, and adding another would put two in the frame.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.menu_frame, new MenuFragment()).commit();
		}
	}

	protected abstract void onSessionStateChange(Session session, SessionState state,
			Exception exception);

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		isResumed = false;
	}
}
