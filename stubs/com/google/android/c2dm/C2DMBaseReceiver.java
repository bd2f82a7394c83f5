/*
 * Stand-in for the C2DM library's receiver base (Google's C2DM service cannot be had here). It is
 * an IntentService that sorts the intents the push service sends: a registration result is
 * stored and reported with a(String), an unregistration with a(Context) before the stored id is
 * cleared, a registration error with a(Context, String), and a message with a(Intent).
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {
	public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	/** The device was unregistered. */
	public abstract void a(Context context);

	/** Registration failed with errorId. */
	public abstract void a(Context context, String errorId);

	/** A push message arrived. */
	public abstract void a(Intent intent);

	/** The device was registered with this id. */
	public abstract void a(String registrationId);

	@Override
	public final void onHandleIntent(Intent intent) {
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			String registrationId = intent.getStringExtra("registration_id");
			if (error != null) {
				a(this, error);
			} else if (intent.getStringExtra("unregistered") != null) {
				a(this);
				a_2.a(this, "");
			} else if (registrationId != null) {
				a_2.a(this, registrationId);
				a(registrationId);
			}
		} else if (RECEIVE_ACTION.equals(intent.getAction())) {
			a(intent);
		}
	}
}
