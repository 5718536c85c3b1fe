// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): see README, "Stand-ins".
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}

	public FacebookException(Throwable cause) {
		super(cause);
	}
}
