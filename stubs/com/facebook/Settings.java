/*
 * Stand-in for the Facebook SDK 3 class Settings (a sign-in service, not rebuilt):
 * only remembers which logging behaviours were turned on; nothing is logged.
 */
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class Settings {
	private static final Set<LoggingBehavior> behaviors = EnumSet.noneOf(LoggingBehavior.class);

	private Settings() {
	}

	public static void addLoggingBehavior(LoggingBehavior behavior) {
		synchronized (behaviors) {
			behaviors.add(behavior);
		}
	}
}
