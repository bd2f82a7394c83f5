/*
 * Collects the devices announced during a scan started by BluetoothLink.startDiscovery. Each
 * ACTION_FOUND broadcast carries the device as an extra, which is appended to the link's
 * foundDevices unless the list already contains it, so repeated reports of one device keep a
 * single entry.
 */
package com.calvitec.twonav;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class DeviceFoundReceiver extends BroadcastReceiver {
	final BluetoothLink connection;

	DeviceFoundReceiver(BluetoothLink conn) {
		this.connection = conn;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (!connection.foundDevices.contains(device))
				connection.foundDevices.add(device);

			Log.e("DEG BT", " Device Found: " + device.getName() + " | "
					+ device.getAddress() + ";");
		}

	}
}
