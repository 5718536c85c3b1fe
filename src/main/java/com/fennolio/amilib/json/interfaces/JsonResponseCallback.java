package com.fennolio.amilib.json.interfaces;

/**
 * Told on the UI thread when a JSON task ends.
 */
public interface JsonResponseCallback<T> {

	void onResponseReceived(T response);

	void onErrorReceived(Exception error);
}
