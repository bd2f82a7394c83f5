/*
 * Runs on the Timer's thread and treats the heart rate sensor as lost: it shows its popup, resets
 * hrConnectionState to 0 and disconnects the HEART_RATE profile by ordinal.
 */
package com.calvitec.twonav;

import android.util.Log;

import java.util.TimerTask;

final class HeartRateTimeoutTask extends TimerTask {
	final BleSensorManager sensors;

	HeartRateTimeoutTask(BleSensorManager sensors) {
		this.sensors = sensors;
	}

	@Override
	public final void run() {
		Log.e("Ble Devices", "Timer HR Device disconnected");
		sensors.twoNav.PDAUIEnginePostMessageString(1029, "openModalPopup",
				"{H1569}");
		// disconnected
		sensors.hrConnectionState = 0;
		sensors.disconnect(SensorProfile.HEART_RATE.ordinal());
	}
}
