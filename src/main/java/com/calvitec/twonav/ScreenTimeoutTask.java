/*
 * Runnable that keeps the screen on for the active engine view only when appConfig.mode is 0, and
 * may also set the system screen-off timeout.
 */
package com.calvitec.twonav;

import android.content.ContentResolver;
import android.provider.Settings;

final class ScreenTimeoutTask implements Runnable {
	final TwoNavScreenManager screenManager;
	ScreenTimeoutTask(TwoNavScreenManager manager) {
		screenManager = manager;
	}
	public final void run() {
		final boolean keepScreenOn = screenManager.nav.appConfig.mode == 0;
		// autoStart selects glView; otherwise the setting goes to softwareView.
		if (screenManager.nav.appConfig.autoStart)
			screenManager.nav.glView.setKeepScreenOn(keepScreenOn);
		else
			screenManager.nav.softwareView.setKeepScreenOn(keepScreenOn);
		// Only on a velo build with a positive mode, the mode is written as seconds, so 30 becomes
		// a timeout of 30000 ms.
		if (screenManager.nav.isVeloBuild && screenManager.nav.appConfig.mode > 0)
			Settings.System.putInt(screenManager.resolver, Settings.System.SCREEN_OFF_TIMEOUT, TwoNav.appConfig.mode * 1000);
	}
}
