package com.fennolio.amilib.json.interfaces;

/**
 * Draws the wanted value out of a parsed response.
 */
public interface JsonResponseExtractor<R, E> {

	E performExtraction(R response);
}
