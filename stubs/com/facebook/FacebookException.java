/*
 * Stand-in for the Facebook SDK 3 class FacebookException (a sign-in service, not rebuilt):
 * the unchecked error the SDK reports to dialog listeners and callbacks.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException() {
	}

	public FacebookException(String message) {
		super(message);
	}
}
