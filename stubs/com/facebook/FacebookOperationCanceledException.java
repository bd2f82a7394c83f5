/*
 * Stand-in for the Facebook SDK 3 class FacebookOperationCanceledException (a sign-in service,
 * not rebuilt): the error reported when the user cancels a dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException() {
	}
}
