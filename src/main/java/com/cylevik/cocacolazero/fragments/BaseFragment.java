/*
 * A base for the app's fragments. When attached it asks the activity to stay in landscape and
 * requires the activity to implement NavigationListener, which it keeps in mListener. In onCreate
 * it takes the application object and its DataManager for subclasses to use. It also offers
 * keyboard helpers and loader calls that are passed on to the listener.
 */
package com.cylevik.cocacolazero.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.cylevik.cocacolazero.CocaColaApp;
import com.cylevik.cocacolazero.DataManager;
import com.cylevik.cocacolazero.listeners.NavigationListener;

public class BaseFragment extends BaseFacebookFragment {


	protected NavigationListener mListener;

	public int topTitle;

	protected DataManager mDataManager;
	protected CocaColaApp mApp;
	protected Handler gameTimerHandler;

	public BaseFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		// Only the cast can throw ClassCastException, so an activity of the wrong type is already
		// set to landscape before the rethrow.
		super.onAttach(activity);
		try {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mListener = (NavigationListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NavigationListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning null means no UI, so each subclass must call this and then inflate its own
		// layout.
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fails with ClassCastException unless the application class is CocaColaApp.
		mApp = (CocaColaApp) getActivity().getApplicationContext();
		mDataManager = mApp.getDataManager();
		// Created in onCreate on the main thread, so the Handler posts to that thread's looper.
		gameTimerHandler = new Handler();
	}

	protected void closeKeyboard() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus() is null when no view has focus; the resulting exception is
			// swallowed, so the call does nothing.
			inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	protected void showKeyboard() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			// toggleSoftInput flips the keyboard, so calling it while the keyboard is already
			// shown hides it.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		} catch (Exception e) {
		}
	}

	protected void showLoader(){
		// Before onAttach, mListener is null and the loader calls do nothing.
		if ( mListener != null){
			mListener.showFragmentLoader();
		}
	}
	
	protected void hideLoader(){
		if ( mListener != null){
			mListener.hideFragmentLoader();
		}

	}

}
