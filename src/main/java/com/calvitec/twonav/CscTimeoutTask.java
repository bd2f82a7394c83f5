/*
 * Runs on the Timer's thread and treats the cadence and speed sensor as lost: it shows the same
 * popup as a GATT disconnect, resets cscConnectionState to 0 and disconnects the profile.
 */
package com.calvitec.twonav;

import android.util.Log;

import java.util.TimerTask;

final class CscTimeoutTask extends TimerTask {
	final BleSensorManager sensors;

	CscTimeoutTask(BleSensorManager sensors) {
		this.sensors = sensors;
	}

	@Override
	public final void run() {
		Log.e("Ble Devices", "Timer CSC Device disconnected");
		sensors.twoNav.PDAUIEnginePostMessageString(1029, "openModalPopup",
				"{H1571}");
		// disconnected
		sensors.cscConnectionState = 0;
		sensors.disconnect(SensorProfile.CADENCE_AND_CYCLING_SPEED.ordinal());
	}
}
