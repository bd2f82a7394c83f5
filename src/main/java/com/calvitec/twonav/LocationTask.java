/*
 * Runnable that switches GPS tracking on or off through the activity's gpsReader, passing it the
 * system location manager fetched at run time.
 */
package com.calvitec.twonav;

import android.content.Context;
import android.location.LocationManager;

final class LocationTask implements Runnable {

    final TwoNav activity;
    /**
     * Fixed at construction, so each task applies one on or off choice.
     */
    final boolean enabled;

    LocationTask(TwoNav activity, final boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }
    
    @Override
    public void run() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        activity.gpsReader.setTracking(enabled, locationManager);
    }
}
