/*
 * Stand-in for the Facebook SDK 3 class UiLifecycleHelper (a sign-in service, not rebuilt):
 * hands the result of a native share dialog, delivered to the activity, to a FacebookDialog.Callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private static final String ERROR_DESCRIPTION = "com.facebook.platform.status.ERROR_DESCRIPTION";

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		if (data == null || dialogCallback == null) {
			return;
		}
		Bundle extras = data.getExtras() != null ? data.getExtras() : new Bundle();
		FacebookDialog.PendingCall pendingCall = new FacebookDialog.PendingCall(requestCode);
		String error = extras.getString(ERROR_DESCRIPTION);
		if (error != null) {
			dialogCallback.onError(pendingCall, new FacebookException(error), extras);
		} else {
			dialogCallback.onComplete(pendingCall, extras);
		}
	}
}
