/*
 * Stand-in for the licence library's error codes, under the obfuscated name the app calls.
 */
package com.android.vending.licensing;

public enum m {
	INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
}
