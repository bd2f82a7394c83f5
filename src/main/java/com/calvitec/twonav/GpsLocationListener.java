/*
 * Forwards each GPS fix to the activity's UpdateLocation; note that speed comes before altitude in
 * the argument list.
 */
package com.calvitec.twonav;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener {

	final GpsTracker tracker;

	GpsLocationListener(GpsTracker gpsTracker) {
		this.tracker = gpsTracker;
	}

	@Override
	public final void onLocationChanged(Location location) {
		// seconds since epoch
		double time = location.getTime() / 1000;
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		double altitude = location.getAltitude();
		// -1 marks a bearing, speed or accuracy the fix does not carry, since real values of these
		// are never negative.
		float accuracy = -1;
		float bearing = -1;
		float speed = -1;

		if (location.hasBearing()) {
			bearing = location.getBearing();
		}

		if (location.hasSpeed()) {
			speed = location.getSpeed();
		}

		if (location.hasAccuracy()) {
			accuracy = location.getAccuracy();
		}

		tracker.activity.UpdateLocation(time, latitude, longitude, speed,
				altitude, bearing, accuracy);

	}

	@Override
	public final void onProviderDisabled(String provider) {

		// ignore

	}

	@Override
	public final void onProviderEnabled(String provider) {

		// ignore

	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {

		// ignore

	}
}
