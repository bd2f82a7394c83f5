/*
 * Kinds of value a sensor measurement can carry.
 */
package com.calvitec.twonav;

public enum MeasurementType {
	HEART_RATE, CADENCE, CYCLING_SPEED
}
