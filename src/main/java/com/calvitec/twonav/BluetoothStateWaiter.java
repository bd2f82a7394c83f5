/*
 * Polls the adapter every 200 ms until it reports STATE_ON or 100 polls (about 20 seconds) pass,
 * then releases one enableDone permit so the blocked setEnabled call returns either way.
 */
package com.calvitec.twonav;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

public final class BluetoothStateWaiter extends Thread {

	public int attempts = 0;
	final BluetoothLink connection;

	public BluetoothStateWaiter(BluetoothLink conn) {
		this.connection = conn;
	}

	@Override
	public final void run() {

		while (this.connection.adapter.getState() != BluetoothAdapter.STATE_ON) {

			this.attempts++;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			if (this.attempts == 100) {
				break;
			}

		}

		connection.enableDone.release();
		Log.e("Ble Devices", "Eiii que actualitzoo!!!");
	}
}
