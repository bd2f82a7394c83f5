/*
 * Stand-in for the Facebook SDK 3 enum LoggingBehavior (a sign-in service, not rebuilt):
 * the logging switch the app turns on through Settings.
 */
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
