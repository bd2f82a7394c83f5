/*
 * On every GPS status event, refreshes the tracker's shared GpsStatus and rebuilds satelliteInfo,
 * the text that GpsTracker.getSatelliteInfo returns. The event type itself changes nothing, and
 * unknown types are only logged.
 */
package com.calvitec.twonav;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.Log;

final class GpsStatusListener implements GpsStatus.Listener {
	final GpsTracker tracker;
	final LocationManager locationManager;

	GpsStatusListener(GpsTracker gpsTracker, LocationManager locationManager) {
		this.tracker = gpsTracker;
		this.locationManager = locationManager;
	}

	@Override
	public final void onGpsStatusChanged(int state) {
		switch (state) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			break;

		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			break;

		case GpsStatus.GPS_EVENT_STARTED:
			break;

		case GpsStatus.GPS_EVENT_STOPPED:
			break;
		default:
			Log.v("twonav", "Invalid status");
		}

		// build SNR info
		if (this.tracker.gpsStatus == null) {
			// The first call allocates the status object; later calls pass it back so getGpsStatus
			// refills it in place.
			this.tracker.gpsStatus = this.locationManager.getGpsStatus(null);
		} else {
			this.locationManager.getGpsStatus(this.tracker.gpsStatus);
		}

		this.tracker.satelliteInfo = "";
		if (this.tracker.gpsStatus != null) {
			this.tracker.satellites = this.tracker.gpsStatus
					.getSatellites();
			for (GpsSatellite sat : this.tracker.satellites) {
				// Each satellite adds "prn,elevation,azimuth,snr,used;" with truncated values
				// zero-padded to three digits; e.g. PRN 5 at 45.7° elevation and 120° azimuth,
				// with SNR 32.4 and used in the fix, gives "005,045,120,032,1;".
				this.tracker.satelliteInfo += String.format(
						"%03d,%03d,%03d,%03d,%01d;", sat.getPrn(), (int) sat
								.getElevation(), (int) sat.getAzimuth(),
						(int) sat.getSnr(), sat.usedInFix() ? 1 : 0);
			}
		}
	}
}
