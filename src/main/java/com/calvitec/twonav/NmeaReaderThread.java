/*
 * Background reader for one Bluetooth NMEA stream: it reads lines through
 * BluetoothLink.readNmeaLine and passes each to the activity's ExternalGPSNMEASequence. It stops
 * when requestStop is called or when reads keep failing. A requested stop releases readerDone so
 * the waiting disconnect call continues; a run of failed reads instead reports the device as
 * disconnected.
 */
package com.calvitec.twonav;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class NmeaReaderThread extends Thread {
	/**
	 * volatile so that a stop set by another thread is seen at the next loop check; a read already
	 * blocked in readLine still has to return first.
	 */
	private volatile boolean stopped = false;
	String address;
	private String lastLine = "";
	BufferedReader reader;
	public int emptyReadsLeft = 10;
	final BluetoothLink link;

	float xx1_in_lat = (float) 4132.4473;
	float xx1_in_lon = (float) 212.2617;

	float xx2_in_lat = (float) 4132.457;
	float xx2_in_lon = (float) 212.2517;

	float xx3_in_lat = (float) 4132.4873;
	float xx3_in_lon = (float) 212.2217;

	float xx4_in_lat = (float) 4132.497;
	float xx4_in_lon = (float) 212.2117;

	float DEG_MIN_TOLERANCIA_1 = (float) 0.001;
	float DEG_MIN_TOLERANCIA_2 = (float) 0.001;
	float DEG_MIN_TOLERANCIA_3 = (float) 0.001;
	float DEG_MIN_TOLERANCIA_4 = (float) 0.001;
	float DEG_MIN_TOLERANCIA_5 = (float) 0.001;
	float DEG_MIN_TOLERANCIA_6 = (float) 0.001;
	float DEG_MIN_TOLERANCIA_7 = (float) 0.001;
	float DEG_MIN_TOLERANCIA_8 = (float) 0.001;

	int index = 0;

	NmeaReaderThread(final BluetoothLink link, String address,
			InputStreamReader stream) {
		this.link = link;

		Log.e("LDU BT", "Bluetooth: 10___Connect: CreatingBufferedReader");
		// Create a new BufferedReader, read all incoming data from here

		this.reader = new BufferedReader(stream);
		this.address = address;
	}

	public final void requestStop() {
		this.stopped = true;
	}

	@Override
	public final void run() {

		while (!this.stopped) {
			Log.e("LDU NMEA", "SOY EL THREAD  " + this.address);
			lastLine = BluetoothLink.readNmeaLine(this.reader);
			Log.e("LDU NMEA", "SOY CADENA  " + lastLine);

			// Every result is forwarded, including empty and null lines.
			this.link.activity.ExternalGPSNMEASequence(lastLine);

			// A read that returns the "" literal, as readNmeaLine does when reading throws, counts
			// down; ten in a row end the loop, and any other read resets the count to 10.
			if (this.lastLine == "") {
				this.emptyReadsLeft--;
			} else {
				this.emptyReadsLeft = 10;
			}

			if (this.emptyReadsLeft <= 0) {
				break;
			}

		}

		// Discart buffered readers

		if (this.reader != null) {
			Log.e("LDU BT", "Bluetooth: Thread: Closing Buffered Reader");
			try {
				this.reader.close();
			} catch (IOException e) {
				Log.e("LDU BT", "Bluetooth: Thread: Error Closing Buffered Reader");
			}
			this.reader = null;

		}

		// A positive count means the loop ended on requestStop, so disconnect gets its permit; at
		// zero no permit is released and the UI is told the device disconnected.
		if (this.emptyReadsLeft > 0) {
			// Release semaphore in disconnect function
			this.link.readerDone.release();
		} else {
			// set onReadError
			this.link.activity.PDAUIEnginePostMessageString(1029,
					"BluetoothDeviceState", "0");
			this.link.activity.PDAUIEnginePostMessageString(1029,
					"deviceDisconnectedMessage", "");
		}

	}
}
