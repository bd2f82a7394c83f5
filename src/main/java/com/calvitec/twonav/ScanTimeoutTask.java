/*
 * Posted by startScan with an 8 s delay, this task stops the LE scan using the same callback
 * object that started it, since stopLeScan matches by callback. The sensor type only selects the
 * log line.
 */
package com.calvitec.twonav;

import android.util.Log;

final class ScanTimeoutTask implements Runnable {
	final BleSensorManager sensorManager;
	final SensorProfile type;

	ScanTimeoutTask(BleSensorManager bleSensorManager, SensorProfile sensorType) {
		this.sensorManager = bleSensorManager;
		this.type = sensorType;
	}

	public final void run() {
		Log.e("Ble Devices", "timeout is running");
		sensorManager.bluetoothAdapter
				.stopLeScan(sensorManager.leScanCallback);
		switch (this.type) {
		case HEART_RATE:
			Log.e("Ble Devices", "Scan for BLE HR Devices Stopped");
			break;
		case CADENCE_AND_CYCLING_SPEED:
			Log.e("Ble Devices", "Scan for BLE CSC Devices Stopped");
			break;
		default:
			break;
		}

	}
}
