/*
 * Runs one classic Bluetooth serial link to an external NMEA receiver for the TwoNav activity, and
 * also switches the adapter and runs device discovery. connect opens an RFCOMM socket and hands
 * its stream to an NmeaReaderThread. disconnect stops that thread through requestStop and the
 * readerDone semaphore, then closes the socket. setEnabled blocks on enableDone, which
 * BluetoothStateWaiter releases, and startDiscovery fills foundDevices through a
 * DeviceFoundReceiver. Link state reaches the activity as BluetoothDeviceState messages.
 */
package com.calvitec.twonav;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public final class BluetoothLink {

	/**
	 * Results of connect: 0 on success, -1 on any failure, and 5 when the address already has a
	 * live reader.
	 */
	public final int resultOk = 0;
	public final int resultFailed = -1;
	public final int resultAlreadyConnected = 5;
	public final int resultNotReady = 13;

	BluetoothAdapter adapter;
	public ArrayList<String> devices = new ArrayList<String>();
	public String[] lineBuffer = new String[10];
	TwoNav activity;
	public DeviceFoundReceiver discoveryReceiver;
	/**
	 * Cleared by each startDiscovery call and filled by DeviceFoundReceiver without duplicates.
	 */
	ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	/**
	 * The one open RFCOMM socket, or null; connect replaces it, and disconnect closes and clears
	 * it.
	 */
	private BluetoothSocket socket;
	private UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public NmeaReaderThread readerThread;
	/**
	 * Starts with no permits; the reader releases one when it ends on requestStop, and disconnect
	 * waits for it.
	 */
	Semaphore readerDone = new Semaphore(0);
	/**
	 * Starts with no permits; setEnabled waits on it once for the enable request and again for
	 * BluetoothStateWaiter.
	 */
	public Semaphore enableDone = new Semaphore(0);
	private boolean enableCancelled = false;

	/**
	 * Returns readLine's result, which is null at end of stream, or the initial "" literal when
	 * reading throws; NmeaReaderThread counts that literal as an empty read.
	 */
	public static String readNmeaLine(BufferedReader reader) {
		String line = "";
		try {
			line = reader.readLine();

			android.util.Log.e("LDU NMEA", "LDU NMEA= \"" + line + "\"");

		} catch (IOException e) {

			android.util.Log.e("LDU NMEA", "XXX___Somethig went wrong___XXXX");
		}

		return line;
	}

	BluetoothLink(TwoNav activity) {
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.activity = activity;
	}

	/**
	 * A socket already open to the same address with a live reader is kept and reported again with
	 * result 5; any other socket is torn down first. The address must pass checkBluetoothAddress
	 * and the device must report a class, or -1 is returned. On success the activity gets state
	 * "2" and a "name | address" label.
	 */
	public final int connect(String address) {
		Log.e("LDU BT", "Bluetooth: 1___Connect: Checking socket");
		if (this.socket != null) {
			// Device previously selected maybe is still active.
			// Get previuos socket and check id device address mathes

			BluetoothDevice existingDevice = this.socket.getRemoteDevice();

			if (existingDevice != null
					&& existingDevice.getAddress().matches(address)) {
				if (this.readerThread.isAlive()) {
					// If socket is still alive is done
					this.activity.PDAUIEnginePostMessageString(1029,
							"BluetoothDeviceState", "2");
					this.activity.PDAUIEnginePostMessageString(1029,
							"BluetoothDeviceAddress", existingDevice.getName()
									+ " | " + existingDevice.getAddress());
					return resultAlreadyConnected;
				}

			}
			// The old socket and its reader are closed before a new socket takes their place.
			this.disconnect();

		}

		Log.e("LDU BT", "Bluetooth: 2___Connect: Socket Free");
		Log.e("LDU BT", "Bluetooth: 3___Connect: Checking valid address "
				+ address);
		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.e("LDU BT", "Bluetooth: 4___Connect: Getting device on BT Adapter");
			BluetoothDevice device = this.adapter.getRemoteDevice(address);
			try {
				if (device == null) {
					Log.e("LDU BT", "Bluetooth: XXX___Connect: Device is null");

					return this.resultFailed;
				}
				if (device.getBluetoothClass() == null) {
					Log.e("LDU BT", "Bluetooth: XXX___Connect: Device Bluetooth is null");

					return this.resultFailed;
				}

				Log.e("LDU BT", "Bluetooth: 5___Connect: Creating socket with SPP Protocol");
				Log.e("LDU BT", "Bluetooth: 5_1___Connect: Creating socket with SPP Protocol");

				// The socket comes from createRfcommSocket, found by reflection, on RFCOMM channel
				// 1; each reflection failure is logged and returned as -1.
				this.socket = (BluetoothSocket) device
						.getClass()
						.getMethod("createRfcommSocket", int.class)
						.invoke(device, 1);

			} catch (IllegalAccessException e) {
				Log.e("LDU BT", "Bluetooth: XXX___Connect: Socket creation Failed: " + e);

				return this.resultFailed;
			} catch (IllegalArgumentException e) {
				Log.e("LDU BT", "Bluetooth: XXX___Connect: Socket creation Failed: " + e);

				return this.resultFailed;
			} catch (InvocationTargetException e) {
				Log.e("LDU BT", "Bluetooth: XXX___Connect: Socket creation Failed: " + e);

				return this.resultFailed;
			} catch (NoSuchMethodException e) {
				Log.e("LDU BT", "Bluetooth: XXX___Connect: Socket creation Failed: " + e);

				return this.resultFailed;
			}

			Log.e("LDU BT", "Bluetooth: 5_2___Connect: Creating socket with SPP Protocol");
			Log.e("LDU BT", "Bluetooth: 6___Connect: Cancelling discovery");

			// An ongoing discovery slows socket connections, so it is stopped first.
			this.adapter.cancelDiscovery();

			try {
				if (this.socket != null) {
					Log.e("LDU BT", "Bluetooth: 7___Connect: Connecting device");
					// Blocks until the link is up or throws IOException, which the catch below
					// handles.
					this.socket.connect();
					Log.e("LDU BT", "Bluetooth: 8___Connect: Creating InputStream");
					InputStream inp = this.socket.getInputStream();

					Log.e("LDU BT", "Bluetooth: 9___Connect: Creating InputStreamreader");
					InputStreamReader stream = new InputStreamReader(inp);

					Log.e("LDU BT", "Bluetooth: 11___Connect: Opening Reader Thread");
					this.readerThread = new NmeaReaderThread(this, address,
							stream);
					Log.e("LDU BT", "Bluetooth: 12___Connect: Thread created");
					this.readerThread.start();
					Log.e("LDU BT", "Bluetooth: 13___Connect: Thread started");
					this.activity.PDAUIEnginePostMessageString(1029,
							"BluetoothDeviceState", "2");
					this.activity.PDAUIEnginePostMessageString(1029,
							"BluetoothDeviceAddress", device.getName() + " | "
									+ device.getAddress());

					return this.resultOk;

				}

				Log.e("LDU BT", "Bluetooth: XXX___Connect: Socket creation Failed");

				return this.resultFailed;

			} catch (IOException e) {

				Log.e("LDU BT", "Bluetooth: XXX___Something failed in connect= \"" + e
						+ "\" _XXXXX");

				// Unable to connect; close the socket and get out

				try {
					Log.e("LDU BT", "Bluetooth: XXX___Closing Socket");

					// The field is cleared only when close succeeds.
					this.socket.close();
					Log.e("LDU BT", "Bluetooth: XXX___Socket Closed");

					this.socket = null;
					Log.e("LDU BT", "Bluetooth: XXX___Socket Null");
				} catch (IOException closeException) {
					Log.e("LDU BT", "Bluetooth: mBluetoothSocket.close failed= \""
							+ closeException + "\"");

				}

				Log.e("LDU BT", "Bluetooth: Returning FAILED: going out");

				return this.resultFailed;

			}
		} else {
			Log.e("LDU BT", "Bluetooth: XXX___Connect: Device not getted");

			return this.resultFailed;

		}

	}

	/**
	 * Starts a scan, or cancels one already running and returns at once with the list cleared; it
	 * always returns true. Starting replaces any earlier receiver, so this class keeps at most one
	 * registered.
	 */
	public final boolean startDiscovery() {

		// Finds near Bluetooth devices
		this.foundDevices.clear();
		// If we're cuurently discoering cancel it.
		if (adapter.isDiscovering()) {

			adapter.cancelDiscovery();

		} else {
			// Else start Discovery
			adapter.startDiscovery();

			// Create a receiver that collects the found devices, in place of an earlier one
			if (this.discoveryReceiver != null) activity.unregisterReceiver(this.discoveryReceiver);
			this.discoveryReceiver = new DeviceFoundReceiver(this);
			// Start receiver
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

			activity.registerReceiver(discoveryReceiver, filter);

			// waitLock is local, so no thread can notify it: the call simply blocks for 15 seconds
			// while devices arrive, or less if interrupted.
			Object waitLock = new Object();
			try {
				synchronized (waitLock) {
					waitLock.wait(15000);
				}
			} catch (InterruptedException e) {
				android.util.Log.e("twonav", "DEG InterruptedException = \"" + e
						+ "\"");
			}
		}
		return true;

	}

	/**
	 * Disables the adapter when onOff is 0, enables it otherwise, and returns true. When
	 * activity.isVeloBuild is set the adapter is enabled directly; otherwise the system enable
	 * request starts with request code 300 and the call waits on enableDone. Unless cancelEnable
	 * ran meanwhile, it then waits again while BluetoothStateWaiter polls, for up to about 20
	 * seconds.
	 */
	final boolean setEnabled(int onOff) {
		this.enableCancelled = false;
		if (onOff == 0) {
			// Disable BT
			this.adapter.disable();
		} else {
			// Enable BT

			if (this.activity.isVeloBuild) {
				this.adapter.enable();

			} else {
				// Calling this causes Bluetooth enable dialog to be raised
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				this.activity.startActivityForResult(enableBtIntent, 300);
				// Wait until activity closes
				try {
					this.enableDone.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Did we close the waiting dialog by pressing cancel?
			if (!this.enableCancelled) {
				// Start state Waiter
				BluetoothStateWaiter stateWaiter = new BluetoothStateWaiter(this);
				stateWaiter.start();

				try {
					this.enableDone.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
		return true;

	}

	/**
	 * Builds "name|address;" for each device in discovery order, e.g. "A|addr1;B|addr2;", or an
	 * empty string when none were found.
	 */
	public final String getFoundDevices() {
		String devices = "";
		for (BluetoothDevice device : this.foundDevices) {
			devices += device.getName() + "|" + device.getAddress() + ";";
		}
		return devices;
	}

	/**
	 * requestStop only sets a flag, so while the reader is alive the call waits on readerDone
	 * until the reader leaves its loop; only then is the socket closed. State "0" is posted and
	 * true returned even if closing throws.
	 */
	public final boolean disconnect() {
		try {

			if (this.readerThread != null) {

				Log.e("LDU BT", "Bluetooth: 1___Disconnecting: Setting Thread Finished");
				// Stop Thread
				this.readerThread.requestStop();
				try {
					// Acquire semaphore that allows main thread to continue
					Log.e("LDU BT", "Bluetooth: 2___Disconnecting: Acquiring semaphore");
					if (this.readerThread.isAlive()) {
						this.readerDone.acquire();

					}
				} catch (InterruptedException e) {
					Log.e("LDU BT", "Bluetooth: XXX___Disconnecting: Semaphore aquiring failed ___XXX");
					e.printStackTrace();
				}

				Log.e("LDU BT", "Bluetooth: 3___Disconnecting: Setting thread null");
				this.readerThread = null;

			}

			if (this.socket != null) {

				Log.e("LDU BT", "Bluetooth: 5___Disconnecting: Closing Socket");
				this.socket.close();
				this.socket = null;

			}

		} catch (IOException e) {
			Log.e("LDU BT", "Bluetooth: XXX___Disconnecting: Something Went WRONG XXXX");
			e.printStackTrace();
		}

		this.activity.PDAUIEnginePostMessageString(1029,
				"BluetoothDeviceState", "0");

		return true;

	}

	public final void close() {
		// Stop all communications and receivers
		this.disconnect();
		// The field is cleared so a later call does not unregister the same receiver twice.
		if (this.discoveryReceiver != null) {
			activity.unregisterReceiver(this.discoveryReceiver);
			this.discoveryReceiver = null;
		}
		if (this.readerThread != null) {
			this.readerThread.requestStop();

			while(this.readerThread.isAlive()) {
				try {
					Thread.sleep(100);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * setEnabled checks this flag after the enable request returns; setting it skips the wait for
	 * STATE_ON.
	 */
	public final void cancelEnable() {
		this.enableCancelled = true;

	}
}
