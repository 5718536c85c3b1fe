package com.cylevik.cocacolazero.listeners;

/**
 * The screen currently registered with DataManager; told of errors that the data layer meets.
 */
public interface DashboardListener {

	void showError(Exception error);

	void criticalError(Exception error);

	void onGuestUser();
}
