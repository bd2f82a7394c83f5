/*
 * Handles each LE scan result by adding the device to the manager's foundDevices unless an equal
 * device is already there, so a device that advertises repeatedly is listed once per scan.
 */
package com.calvitec.twonav;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

final class DeviceScanCallback implements
		BluetoothAdapter.LeScanCallback {
	final BleSensorManager sensorManager;

	DeviceScanCallback(BleSensorManager manager) {
		this.sensorManager = manager;
	}

	@Override
	public final void onLeScan(final BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		if (!this.sensorManager.foundDevices.contains(device)) {
			this.sensorManager.foundDevices.add(device);
			Log.e("Ble Devices",
					"New BLE HR discovered. ADD: "
							+ BleSensorManager.describeDevice(device));
		}
	}
}
