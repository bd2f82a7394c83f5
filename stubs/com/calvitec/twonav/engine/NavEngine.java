/*
 * Plain stand-in for the native navigation engine library (a whole engine, not rebuilt here). The
 * activity's engine calls are one-line delegates to it. It records what it is sent, so a run can
 * read it back; it paints a plain frame into the pixel buffer it is handed; its main loop asks the
 * activity to redraw its view, as the engine does through the JNI_RedrawCallBack method, until the
 * activity stops it. A transfer monitor answers false once a run has cancelled it, standing for
 * the user's cancel in the engine.
 */
package com.calvitec.twonav.engine;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NavEngine {
	/** The colour of the plain frame. */
	public static final int FRAME_COLOUR = 0xFF2E7D32;

	private static final List<String> received = new ArrayList<>();
	private static final Set<Integer> cancelledMonitors = new HashSet<>();
	private static volatile boolean stopRequested;
	private static volatile int framesPainted;

	private NavEngine() {
	}

	private static synchronized boolean record(String entry) {
		received.add(entry);
		return true;
	}

	/** What the engine has received so far, oldest first. */
	public static synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	public static synchronized void clear() {
		received.clear();
		cancelledMonitors.clear();
		framesPainted = 0;
	}

	public static int framesPainted() {
		return framesPainted;
	}

	/** Plays the user's cancel of a transfer in the engine: its monitor then answers false. */
	public static synchronized void cancelMonitor(int monitorId) {
		cancelledMonitors.add(monitorId);
	}

	public static void init() {
		stopRequested = false;
	}

	/**
	 * The main loop: fails with -1 when the data folder cannot be opened, else asks the activity to
	 * redraw about every 40 ms until stop(), then returns 0.
	 */
	public static int run(Object activity, String dataPath) {
		if (dataPath == null || !new File(dataPath).isDirectory()) {
			return -1;
		}
		record("run " + dataPath);
		try {
			Method redraw = activity.getClass().getDeclaredMethod("JNI_RedrawCallBack");
			redraw.setAccessible(true);
			while (!stopRequested) {
				redraw.invoke(activity);
				Thread.sleep(40);
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			return -1;
		}
		record("stopped");
		return 0;
	}

	public static void stop() {
		stopRequested = true;
	}

	public static boolean postMessage(int message, int wParam, int lParam) {
		return record(message + " " + wParam + " " + lParam);
	}

	public static boolean postMessageString(int message, String key, String value) {
		return record(message + " " + key + " " + value);
	}

	/** Returns false: the command is taken and needs no retry. */
	public static boolean runCommand(int command, String argument) {
		record("command " + command + " " + argument);
		return false;
	}

	public static void paint(int width, int height, int[] pixels) {
		int n = Math.min(pixels.length, Math.max(0, width * height));
		for (int i = 0; i < n; i++) {
			pixels[i] = FRAME_COLOUR;
		}
		framesPainted++;
	}

	public static synchronized boolean updateMonitor(int total, int size, String text, String name, int monitorId) {
		record("monitor " + monitorId + " " + total + " " + size + " " + text + " " + name);
		return !cancelledMonitors.contains(monitorId);
	}

	public static void updateMagneticBearing(float bearing) {
		record("bearing " + bearing);
	}

	public static void updateLocation(double time, double latitude, double longitude, float speed, double altitude,
			float bearing, float accuracy) {
		record("location " + time + " " + latitude + " " + longitude + " " + speed + " " + altitude + " " + bearing
				+ " " + accuracy);
	}

	public static void externalNmea(String sentence) {
		record("nmea " + sentence);
	}

	public static void facebookData(String name, String link, String userName, String email, String id,
			String firstName, String lastName) {
		record("facebook " + name + "|" + link + "|" + userName + "|" + email + "|" + id + "|" + firstName + "|"
				+ lastName);
	}
}
