/*
 * Stand-in for the Facebook SDK 3 class FacebookDialog (a sign-in service, not rebuilt):
 * reads the result of a native share dialog from its result extras.
 */
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {
	private static final String DID_COMPLETE = "com.facebook.platform.extra.DID_COMPLETE";
	private static final String COMPLETION_GESTURE = "com.facebook.platform.extra.COMPLETION_GESTURE";

	private FacebookDialog() {
	}

	public static class PendingCall {
		private final int requestCode;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);
		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static boolean getNativeDialogDidComplete(Bundle result) {
		return result != null && result.getBoolean(DID_COMPLETE, false);
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result == null ? null : result.getString(COMPLETION_GESTURE);
	}
}
