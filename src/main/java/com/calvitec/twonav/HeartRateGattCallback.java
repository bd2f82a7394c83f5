/*
 * Receives GATT events for the heart rate sensor and drives the manager's connection steps from
 * them. A connect event starts service discovery. A successful discovery sets the state to 2,
 * cancels the connect timeout, fetches the heart rate service and hands over to
 * retrieveCharacteristic, which enables notifications. Each notification from the measurement
 * characteristic updates sensorManager.heartRate, and a disconnect event informs the host and runs
 * the manager's disconnect to release the client.
 */
package com.calvitec.twonav;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

final class HeartRateGattCallback extends BluetoothGattCallback {

    final BleSensorManager sensorManager;

    HeartRateGattCallback(BleSensorManager manager) {
        super();
        this.sensorManager = manager;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Notifications from any other characteristic are ignored.
        if (characteristic.equals(this.sensorManager.hrCharacteristic)) {
            int format = 0;

            // Flag bit 0 selects the value format: uint16 when set, uint8 when clear; the
            // value follows the flags at offset 1. For example, bytes 00 48 give 72 bpm.
            if ((this.sensorManager.hrCharacteristic.getValue()[0] & 1) == 1) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }

            // getIntValue reads from offset 1 in the format chosen above, skipping the flags byte,
            // and the result is unboxed into the float field.
            this.sensorManager.heartRate = this.sensorManager.hrCharacteristic.getIntValue(format, 1);
            Log.e("HR Values", "HR Measurement: " + this.sensorManager.heartRate
                    + " bpm");
        }

    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // STATE_CONNECTED leads on to service discovery, whose result arrives in
        // onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.e("Ble Devices", "Device connecting");
            switch (SensorProfile.HEART_RATE) {
                case HEART_RATE:
                    Log.e("Ble Devices", "Starting discovering HR services");
                    // Discovery runs on the manager's hrGatt, which connect stored before this
                    // event.
                    this.sensorManager.hrGatt.discoverServices();
                    break;
                case CADENCE_AND_CYCLING_SPEED:
                    Log.e("Ble Devices", "Starting discovering CSC services");
                    this.sensorManager.cscGatt.discoverServices();
                    break;
                default:
                    break;
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.e("Ble Devices", "Device disconnected");
            // On a disconnect event, the host is sent an openModalPopup message before the cleanup
            // runs.
            this.sensorManager.twoNav.PDAUIEnginePostMessageString(1029,
                    "openModalPopup", "{H1569}");
            this.sensorManager.hrConnectionState = 0;
            // disconnect cancels the timer, turns off notifications if the characteristic is set,
            // and closes and nulls hrGatt, so a later connect starts from a fresh client.
            this.sensorManager.disconnect(SensorProfile.HEART_RATE.ordinal());
        }
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.e("Ble Devices", "Services discovered");
            // State 2 marks services as discovered; connect refuses new calls while this state
            // holds.
            this.sensorManager.hrConnectionState = 2;
            // Stops the 8 s connect timeout now that the sensor has answered.
            this.sensorManager.cancelTimer(SensorProfile.HEART_RATE);
            // retrieve HR service
            switch (SensorProfile.HEART_RATE) {
                case HEART_RATE:
                    if (this.sensorManager.hrGatt != null) {
                        Log.e("Ble Devices", "Getting Heart Rate Service");
                        this.sensorManager.hrService = this.sensorManager.hrGatt
                                .getService(BleSensorManager.heartRateServiceUuid);
                        if (this.sensorManager.hrService == null) {
                            Log.e("Ble Error",
                                    "Could not get Heart Rate Service");
                            // A sensor without the heart rate service drops back to state 0, so
                            // connect can be tried again.
                            this.sensorManager.hrConnectionState = 0;
                            return;
                        }
                        Log.e("Ble Devices", "Heart Rate Service successfully retrieved");
                        // Continues the setup: characteristic lookup, then notification enable and
                        // the confirmation popup.
                        this.sensorManager
                                .retrieveCharacteristic(SensorProfile.HEART_RATE);
                    } else {
                        Log.e("Ble Error",
                                "HR Service not retrieved. Gatt is null");
                        return;
                    }

                    break;
                case CADENCE_AND_CYCLING_SPEED:
                    if (this.sensorManager.cscGatt != null) {
                        Log.e("Ble Devices", "Getting CSC Service");
                        this.sensorManager.cscService = this.sensorManager.cscGatt
                                .getService(BleSensorManager.cscServiceUuid);
                        if (this.sensorManager.cscService == null) {
                            Log.e("Ble Error", "Could not get CSC Service");
                            this.sensorManager.cscConnectionState = 0;
                            return;
                        }
                        Log.e("Ble Devices", "CSC Service successfully retrieved");
                        this.sensorManager
                                .retrieveCharacteristic(SensorProfile.CADENCE_AND_CYCLING_SPEED);
                    } else {
                        Log.e("Ble Error",
                                "CSC Service not retrieved. Gatt is null");
                        return;
                    }
                    break;
                default:
                    break;
            }

        } else {
            // After a failed discovery, the state stays 1 and the 8 s timeout task stays
            // scheduled.
            Log.e("Ble Devices", "Unable to discover services");
        }
    }
}
