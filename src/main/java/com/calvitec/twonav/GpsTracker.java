/*
 * Owns the GPS listeners for the activity. setTracking removes any registered listeners and, when
 * asked, registers a GpsLocationListener for fixes and a GpsStatusListener. The status listener
 * fills gpsStatus, satellites and satelliteInfo, which getSatelliteInfo then reports.
 * setTracking(false) only removes the listeners.
 */
package com.calvitec.twonav;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;

public final class GpsTracker {

	TwoNav activity;

	private LocationListener locationListener = null;
	private GpsStatus.Listener gpsStatusListener = null;
	/**
	 * Shared with GpsStatusListener, which creates it on the first event and refills it
	 * afterwards.
	 */
	GpsStatus gpsStatus;
	Iterable<GpsSatellite> satellites;
	String satelliteInfo = "";
	private SensorSettings settings;

	public GpsTracker(TwoNav twoNav, SensorSettings settings) {
		this.activity = twoNav;
		this.settings = settings;
		this.satellites = new ArrayList<GpsSatellite>();
	}

	public final String getSatelliteInfo() {
		return this.satelliteInfo;
	}

	public final void setTracking(boolean on, LocationManager locationManager) {

		// drop old listeners
		if (this.locationListener != null) {
			locationManager.removeUpdates(this.locationListener);
			this.locationListener = null;
		}
		if (this.gpsStatusListener != null) {
			locationManager.removeGpsStatusListener(this.gpsStatusListener);
			this.gpsStatusListener = null;
		}

		if (on) {
			// setup new
			if (settings.loggingEnabled) {
				Log
						.v(
								"twonavgps",
								"_________________JNI_GPSConnectionCallBack() start");
			}

			if (this.locationListener == null) {
				this.locationListener = new GpsLocationListener(this);
			}

			this.gpsStatusListener = new GpsStatusListener(this,
					locationManager);
			locationManager.addGpsStatusListener(this.gpsStatusListener);

			// Zero minimum time and distance ask for every fix the GPS provider produces.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, this.locationListener);

		}
	}

}
