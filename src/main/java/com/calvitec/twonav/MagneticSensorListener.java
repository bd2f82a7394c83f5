package com.calvitec.twonav;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Forwards the orientation sensor's azimuth to the activity as the magnetic bearing.
 */
public final class MagneticSensorListener implements SensorEventListener {

	private TwoNav activity;

	private final SensorManager sensorManager;
	private SensorSettings settings;

	public MagneticSensorListener(TwoNav twoNav, SensorSettings settings) {

		this.activity = twoNav;
		this.settings = settings;

		// Get an instance of the SensorManager
		this.sensorManager = (SensorManager) this.activity.getBaseContext()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		// Magnetic, listen to orientation changes
		this.sensorManager.registerListener(this, this.sensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * TwoNav calls this when it is destroyed, as the registration keeps this listener reachable and
	 * garbage collection would never run it.
	 */
	@Override
	protected final void finalize() {
		// Gracefully disconnect
		this.sensorManager.unregisterListener(this);
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {

		switch (event.sensor.getType()) {
		case Sensor.TYPE_ORIENTATION:
			// values[0] of the orientation sensor is the azimuth in degrees.
			this.activity.UpdateMagneticBearing(event.values[0]);
			break;
		default:
			if (this.settings.loggingEnabled) {
				Log.v("twonav", "Sensor Type " + event.sensor.getType());
			}
			break;
		}

	}
}
