package com.fennolio.amilib.json.interfaces;

/**
 * Sees the raw response text before it is parsed.
 */
public interface JsonResponsePreprocessor {

	void performPreprocessing(String response);
}
