/*
 * Registers shadow sensors with the app's SensorManager before launch, delivers readings through
 * the shadow, and reads them back through TwoNavSensorManager's JNI_HasSensorValue and
 * JNI_GetSensorValue, as the engine would. Only values[0] of each event carries the reading.
 * Sensors that are absent or not read answer false and -1, and destroying the app must leave no
 * listeners registered.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.calvitec.twonav.engine.NavEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Environmental sensors (pressure, humidity, temperature, light, proximity) and the compass. */
public class SensorsTest extends TwoNavRun {
	private static final int[] ENVIRONMENTAL = { Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY,
			Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY };


	@Test
	public void readingsInEngineUnits() throws Exception {
		Sensor[] sensors = new Sensor[ENVIRONMENTAL.length];
		for (int i = 0; i < sensors.length; i++) {
			sensors[i] = ShadowSensor.newInstance(ENVIRONMENTAL[i]);
			device().addSensor(sensors[i]);
		}
		// A second pressure sensor, as devices list wake-up and non-wake-up ones; only the first gets a listener.
		Sensor secondPressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		device().addSensor(secondPressure);
		// The gyroscope is present but not read, so it must still answer false and -1.
		device().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		TwoNavSensorManager manager = launch().sensorManager;
		float[] readings = { 1000f, 45f, 20f, 300f, 5f };
		// Expected engine values: pressure × 100, temperature + 273.15, proximity ÷ 100, humidity
		// and light unchanged.
		float[] inEngineUnits = { 100000f, 45f, 293.15f, 300f, 0.05f };
		// 990 reaches the first pressure sensor first; the loop's later 1000 must replace it,
		// giving 100000.
		send(sensors[0], 990f);
		send(secondPressure, 1000f);
		for (int i = 0; i < sensors.length; i++) {
			send(sensors[i], readings[i]);
		}
		for (int i = 0; i < sensors.length; i++) {
			assertEquals(true, callJni(manager, "JNI_HasSensorValue", ENVIRONMENTAL[i]));
			// Compared within 0.001 to allow for float rounding in 293.15.
			assertEquals(inEngineUnits[i], (float) callJni(manager, "JNI_GetSensorValue", ENVIRONMENTAL[i]), 1e-3f);
		}
		assertEquals(false, callJni(manager, "JNI_HasSensorValue", Sensor.TYPE_GYROSCOPE));
		assertEquals(-1f, (float) callJni(manager, "JNI_GetSensorValue", Sensor.TYPE_GYROSCOPE), 0f);
		destroyApp();
		assertTrue("listeners left after the app ended", device().getListeners().isEmpty());
	}

	@Test
	public void absentSensorsGiveNoValue() throws Exception {
		TwoNavSensorManager manager = launch().sensorManager;
		for (int type : ENVIRONMENTAL) {
			assertEquals(false, callJni(manager, "JNI_HasSensorValue", type));
			assertEquals(-1f, (float) callJni(manager, "JNI_GetSensorValue", type), 0f);
		}
	}

	@Test
	public void compassBearingReachesEngine() throws Exception {
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		device().addSensor(orientation);
		launch();
		send(orientation, 123.5f);
		// The bearing reaches the engine log as values[0] printed as a float.
		assertTrue(NavEngine.received().contains("bearing 123.5"));
		destroyApp();
		assertTrue("compass listener left after the app ended", device().getListeners().isEmpty());
	}

	private static ShadowSensorManager device() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	private static void send(Sensor sensor, float value) {
		device().sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { value, 0, 0 }).build(), sensor);
	}
}
