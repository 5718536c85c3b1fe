package com.cylevik.cocacolazero.listeners;

import android.support.v4.app.FragmentManager;
import android.widget.Button;

import com.cylevik.cocacolazero.MainActivity.FragType;

/**
 * Implemented by the host activity: the fragments and the side menu report each step and
 * choice through it.
 */
public interface NavigationListener {

	void showFragmentLoader();

	void hideFragmentLoader();

	void hideTopBars();

	void showTopBars();

	void onMenuItemClicked(FragType type);

	void onPopupClicked(FragmentManager manager);

	void onPicturesFinished(String cocaColaPath1, String cocaColaPath2);

	void onStatusPicked(String statusText);

	void onSlogenFinished(String text);

	void onMemoryFinished(String text);

	void onFormFinished(String fullName, String cell, String email, Button btn);

	void onGalleryClicked();

	void onStartOverJourneyClicked();

	void onTakanonClicked(String currType);

	void onShareClicked();
}
