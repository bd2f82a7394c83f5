/*
 * Calls TwoNavScreenManager's JNI_ methods as the engine would, mostly by reflection through
 * callJni, and checks the system settings, requested orientation and keep-screen-on flag they
 * change. On a Velo build the brightness, auto-brightness, rotation and time-out calls take
 * effect. The last test turns isVeloBuild off after launch and checks that settings stay as they
 * were put, while keep-screen-on still follows the time-out. idle lets the time-out callback's
 * posted work run.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;

/** Screen: brightness, auto-brightness, rotation lock and set, screen time-out, on Velo and other builds. */
public class ScreenTest extends TwoNavRun {

	/**
	 * Resets autoStart and mode so later tests start from the same configuration.
	 */
	@After
	public void restoreConfig() throws InterruptedException {
		destroyApp();
		TwoNav.appConfig.autoStart = true;
		TwoNav.appConfig.mode = 0;
	}

	@Test
	public void brightnessAsPercentage() throws Exception {
		TwoNavScreenManager screen = launch().screenManager;
		assertTrue(activity.isVeloBuild);
		// Rows are percent passed in, value stored, percent read back. 50 stores 127 (50 × 255 /
		// 100 is 127.5) and must read back 50, not the 49 that truncating 127 × 100 / 255 gives.
		// 120 is capped at 255 and reads 100, and -5 floors at 0.
		int[][] percentStoredRead = { { 50, 127, 50 }, { 120, 255, 100 }, { -5, 0, 0 } };
		for (int[] expected : percentStoredRead) {
			assertEquals(true, callJni(screen, "JNI_SetBrightness", expected[0]));
			assertEquals(expected[1], setting(Settings.System.SCREEN_BRIGHTNESS));
			assertEquals(expected[2], callJni(screen, "JNI_GetBrightness"));
		}
		screen.JNI_SetAutoBrightness(1);
		assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(1, callJni(screen, "JNI_GetAutoBrightness"));
		screen.JNI_SetAutoBrightness(0);
		// 7, set right after 0, must leave the mode reading 0.
		screen.JNI_SetAutoBrightness(7);
		assertEquals(0, callJni(screen, "JNI_GetAutoBrightness"));
	}

	@Test
	public void rotationLockAndSet() throws Exception {
		TwoNavScreenManager screen = launch().screenManager;
		assertTrue(screen.JNI_AutoRotate_Screen(true));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		assertTrue(screen.JNI_AutoRotate_Screen(false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
		// Rotations 3 and 4 both give landscape.
		int[][] rotationOrientation = { { 0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT },
				{ 1, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE },
				{ 2, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT }, { 4, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
				{ 3, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE } };
		for (int[] expected : rotationOrientation) {
			assertTrue(screen.JNI_ScreenRotation(expected[0]));
			assertEquals("rotation " + expected[0], expected[1], activity.getRequestedOrientation());
		}
	}

	@Test
	public void screenTimeout() throws Exception {
		TwoNavScreenManager screen = launch().screenManager;
		// A time-out of 0 seconds keeps the screen on.
		screen.JNI_SetScreenTimeToOffCallBack(0);
		idle();
		assertTrue(TwoNav.glView.getKeepScreenOn());
		// 30 seconds clears keep-screen-on and stores 30000 ms in screen_off_timeout.
		screen.JNI_SetScreenTimeToOffCallBack(30);
		idle();
		assertFalse(TwoNav.glView.getKeepScreenOn());
		assertEquals(30000, setting("screen_off_timeout"));
	}

	@Test
	public void otherBuildsLeaveSettingsAlone() throws Exception {
		TwoNav.appConfig.autoStart = false;
		TwoNavScreenManager screen = launch().screenManager;
		activity.isVeloBuild = false;
		// Known values are written first so that any write by the calls would show.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		Settings.System.putInt(activity.getContentResolver(), "screen_off_timeout", 60000);
		assertEquals(true, callJni(screen, "JNI_SetBrightness", 10));
		// 204 reads as 80 (204 × 100 / 255 = 80), and the 10 sent just before, though answered
		// true, is not stored.
		assertEquals(80, callJni(screen, "JNI_GetBrightness"));
		screen.JNI_SetAutoBrightness(1);
		assertEquals(0, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		// The auto-brightness mode stays 0 and reads as -1.
		assertEquals(-1, callJni(screen, "JNI_GetAutoBrightness"));
		int orientation = activity.getRequestedOrientation();
		// Both rotation calls answer false and leave the requested orientation unchanged.
		assertFalse(screen.JNI_AutoRotate_Screen(true));
		assertFalse(screen.JNI_ScreenRotation(1));
		assertEquals(orientation, activity.getRequestedOrientation());
		screen.JNI_SetScreenTimeToOffCallBack(0);
		idle();
		assertTrue(TwoNav.softwareView.getKeepScreenOn());
		screen.JNI_SetScreenTimeToOffCallBack(30);
		idle();
		assertFalse(TwoNav.softwareView.getKeepScreenOn());
		// The time-out stays 60000 even though keep-screen-on changed.
		assertEquals(60000, setting("screen_off_timeout"));
	}

	/**
	 * Throws SettingNotFoundException if the setting was never written.
	 */
	private int setting(String name) throws Settings.SettingNotFoundException {
		return Settings.System.getInt(activity.getContentResolver(), name);
	}
}
