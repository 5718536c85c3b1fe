package com.fennolio.amilib.json.interfaces;

/**
 * Sees the parsed result, on the task's background thread.
 */
public interface JsonResponsePostprocessor<T> {

	void performPostprocessing(T result);
}
