package com.cylevik.cocacolazero.utils;

import com.cylevik.cocacolazero.R;

/**
 * The campaign's terms, scrollable, with the same close button as popUp.
 */
public class TakanonPopUp extends popUp {

	public TakanonPopUp() {
		textRes = R.string.takanon_text;
	}
}
