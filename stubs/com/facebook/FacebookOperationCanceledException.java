// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): see README, "Stand-ins".
package com.facebook;

/** The user cancelled the dialog. */
public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException() {
		super("Operation canceled");
	}
}
