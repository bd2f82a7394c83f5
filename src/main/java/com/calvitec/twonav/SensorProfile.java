/*
 * Sensor profiles; BleSensorManager.disconnect receives their ordinals, so the order matters.
 */
package com.calvitec.twonav;

public enum SensorProfile {
	HEART_RATE, CADENCE_AND_CYCLING_SPEED, CADENCE, CYCLING_SPEED
}
