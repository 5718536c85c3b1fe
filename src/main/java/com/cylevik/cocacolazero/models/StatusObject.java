package com.cylevik.cocacolazero.models;

/**
 * One of the user's Facebook statuses, as listed on the status step.
 */
public class StatusObject {

	private boolean checked;
	private String statusText;
	private String id;

	public StatusObject(boolean checked, String statusText, String id) {
		this.checked = checked;
		this.statusText = statusText;
		this.id = id;
	}

	public String getStatusText() {
		return statusText;
	}
}
