/*
 * Stand-in for the Facebook SDK 3 class WebDialog (a sign-in service, not rebuilt):
 * a plain Dialog with no web content. complete() plays the user's part: it reports the given
 * result to the OnCompleteListener and dismisses the dialog. cancel() reports a
 * FacebookOperationCanceledException before dismissing. The listener hears at most one result.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	private final Bundle params;
	private final OnCompleteListener listener;
	private boolean reported;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private final Bundle params;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, params, listener);
		}
	}

	private WebDialog(Context context, Bundle params, OnCompleteListener listener) {
		super(context);
		this.params = params;
		this.listener = listener;
	}

	/** The feed parameters that would be posted. */
	public Bundle getParams() {
		return params;
	}

	/** Stand-in only: the user finishes the dialog with this result. */
	public void complete(Bundle values, FacebookException error) {
		report(values, error);
		dismiss();
	}

	@Override
	public void cancel() {
		report(new Bundle(), new FacebookOperationCanceledException());
		super.cancel();
	}

	private void report(Bundle values, FacebookException error) {
		if (!reported && listener != null) {
			reported = true;
			listener.onComplete(values, error);
		}
	}
}
