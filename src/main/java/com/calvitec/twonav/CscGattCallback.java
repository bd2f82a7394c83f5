/*
 * Receives GATT events for the cadence and speed sensor and forwards them to BleSensorManager. A
 * connection brings onSensorConnected. A successful service discovery sets cscConnectionState to 2
 * and fetches the characteristic, and its notifications trigger readCscMeasurement. A disconnect
 * shows a popup, disconnects the profile and resets the state to 0.
 */
package com.calvitec.twonav;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

final class CscGattCallback extends BluetoothGattCallback {
	final BleSensorManager sensors;

	CscGattCallback(BleSensorManager sensors) {
		this.sensors = sensors;
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic) {
		// Only notifications of the characteristic held in cscCharacteristic are read; others on
		// the same connection are ignored.
		if (characteristic.equals(sensors.cscCharacteristic)) {
			sensors.readCscMeasurement();
		}

	}

	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
	}

	@Override
	public final void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			Log.e("Ble Devices", "CSC Device connecting");
			sensors
					.onSensorConnected(SensorProfile.CADENCE_AND_CYCLING_SPEED);
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.e("Ble Devices", "CSC Device disconnected");
			sensors.twoNav.PDAUIEnginePostMessageString(1029, "openModalPopup",
					"{H1571}");
			// disconnect takes the profile's ordinal, so it depends on SensorProfile's declaration
			// order.
			sensors.disconnect(SensorProfile.CADENCE_AND_CYCLING_SPEED.ordinal());
			// disconnected
			sensors.cscConnectionState = 0;
		}
	}

	@Override
	public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.e("Ble Devices", "Services discovered");
			// services discovered
			sensors.cscConnectionState = 2;
			sensors.onSensorReady(SensorProfile.CADENCE_AND_CYCLING_SPEED);
			sensors
					.retrieveCharacteristic(SensorProfile.CADENCE_AND_CYCLING_SPEED);
		} else {
			// A failed discovery leaves cscConnectionState unchanged and the connection open.
			Log.e("Ble Devices", "Unable to discover CSC services");
		}
	}
}
