package com.fennolio.amilib.json.interfaces;

/**
 * Turns the raw response text into the text that is parsed.
 */
public interface JsonResponsePreprocessor {

	String performPreprocessing(String response);
}
