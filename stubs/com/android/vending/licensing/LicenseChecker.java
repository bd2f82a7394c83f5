/*
 * Stand-in for the licence library's checker and the store's licence server behind it. The
 * server cannot be had here, so this one always refuses: every check answers b(), "not
 * licensed". No key, setting or package name changes that.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context) {
	}

	public synchronized void checkAccess(l callback) {
		callback.b();
	}
}
