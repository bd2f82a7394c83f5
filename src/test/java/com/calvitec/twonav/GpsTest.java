/*
 * Tests the path from JNI_GPSConnectionCallBack to the engine with a LocationManager shadow that
 * accepts GpsStatus listeners and answers getGpsStatus from the last GNSS report it was sent.
 * Positions are pushed with simulateLocation and read back as location entries. Status events go
 * through sendStatus and are read as the summary string from gpsReader. gps switches reception and
 * idles the looper so the registration change takes effect before the next step.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import com.calvitec.twonav.engine.NavEngine;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** GPS: JNI_GPSConnectionCallBack, LocationTask, GpsTracker, its location and status listeners. */
@Config(shadows = GpsTest.TargetSdk19LocationManager.class)
public class GpsTest extends TwoNavRun {

	/**
	 * The location service as Android gives it to this app (target SDK 19): GpsStatus listeners are
	 * allowed, where Robolectric refuses them above API 30 whatever the target, and getGpsStatus reads
	 * the latest GNSS report.
	 */
	@Implements(LocationManager.class)
	public static class TargetSdk19LocationManager extends ShadowLocationManager {
		/**
		 * Registered status listeners; tests check its size after registration and removal.
		 */
		final Set<GpsStatus.Listener> statusListeners = new HashSet<>();
		/**
		 * Last report sent, starting empty so getGpsStatus has something to return before any
		 * event.
		 */
		GnssStatus report = new GnssStatus.Builder().build();

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			statusListeners.add(listener);
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			statusListeners.remove(listener);
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			if (status == null) {
				return GpsStatus.create(report, 0);
			}
			ReflectionHelpers.callInstanceMethod(status, "setStatus", ClassParameter.from(GnssStatus.class, report),
					ClassParameter.from(int.class, 0));
			return status;
		}

		/**
		 * Stores the report before notifying, so listeners calling getGpsStatus read it; iterating
		 * a copy lets a listener remove itself.
		 */
		void sendStatus(int event, GnssStatus status) {
			report = status;
			for (GpsStatus.Listener listener : new ArrayList<>(statusListeners)) {
				listener.onGpsStatusChanged(event);
			}
		}
	}

	TargetSdk19LocationManager device() {
		return Shadow.extract(activity.getSystemService(Context.LOCATION_SERVICE));
	}

	void gps(boolean on) throws Exception {
		callJni(activity, "JNI_GPSConnectionCallBack", on);
		idle();
	}

	static Location fix(long time, double latitude, double longitude, double altitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(time);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAltitude(altitude);
		return fix;
	}

	List<String> locations() {
		List<String> locations = new ArrayList<>();
		for (String entry : NavEngine.received()) {
			if (entry.startsWith("location ")) {
				locations.add(entry);
			}
		}
		return locations;
	}

	@Test
	public void fixesReachTheEngineUntilGpsIsOff() throws Exception {
		launch();
		gps(true);
		Location full = fix(1234567, 41.39, 2.17, 120);
		full.setSpeed(5.5f);
		full.setBearing(90f);
		full.setAccuracy(4f);
		device().simulateLocation(full);
		device().simulateLocation(fix(1240000, 41.4, 2.18, 130));
		idle();
		gps(false);
		device().simulateLocation(fix(1250000, 41.5, 2.19, 140));
		idle();
		// Times go from milliseconds to seconds (1234567 to 1234.0), and fields run time,
		// latitude, longitude, speed, altitude, bearing, accuracy, with -1.0 where unset; the
		// position sent after switching off is absent.
		assertEquals(List.of("location 1234.0 41.39 2.17 5.5 120.0 90.0 4.0", "location 1240.0 41.4 2.18 -1.0 130.0 -1.0 -1.0"),
				locations());
		// Switching off also removed the status listener.
		assertEquals(0, device().statusListeners.size());
	}

	@Test
	public void statusEventsBuildTheSatelliteSummary() throws Exception {
		launch();
		gps(true);
		device().sendStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 38.6f, 45.2f, 120.9f, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 21f, 10f, 300f, true, true, false, false, 0, false, 0)
				.build());
		// Each satellite gives id, elevation, azimuth and signal truncated to three digits, then 1
		// if used: id 7, elevation 45.2, azimuth 120.9 and signal 38.6 in use give
		// 007,045,120,038,1.
		assertEquals("007,045,120,038,1;012,010,300,021,0;", activity.gpsReader.getSatelliteInfo());
		device().sendStatus(GpsStatus.GPS_EVENT_FIRST_FIX, new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 40f, 80f, 5f, true, true, true, false, 0, false, 0)
				.build());
		// A later event replaces the summary instead of adding to it.
		assertEquals("003,080,005,040,1;", activity.gpsReader.getSatelliteInfo());
	}

	@Test
	public void gpsOnTwiceKeepsOneRegistration() throws Exception {
		launch();
		gps(true);
		// A second switch-on leaves one status listener and delivers each position once.
		gps(true);
		device().simulateLocation(fix(2000000, 1, 2, 3));
		idle();
		assertEquals(List.of("location 2000.0 1.0 2.0 -1.0 3.0 -1.0 -1.0"), locations());
		assertEquals(1, device().statusListeners.size());
	}
}
