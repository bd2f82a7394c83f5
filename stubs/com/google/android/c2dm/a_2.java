/*
 * Stand-in for the C2DM library's registration store (obfuscated name a_2, as the app calls it):
 * it keeps the device's registration id in the library's shared preferences.
 */
package com.google.android.c2dm;

import android.content.Context;

public final class a_2 {
	private static final String PREFERENCES = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";

	private a_2() {
	}

	/** The stored registration id, or "" when the device is not registered. */
	public static String a(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
	}

	static void a(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(REGISTRATION_ID, registrationId).commit();
	}
}
