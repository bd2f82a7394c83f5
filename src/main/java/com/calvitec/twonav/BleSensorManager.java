/*
 * Drives Bluetooth LE heart rate and cycling speed/cadence sensors for the TwoNav host, which
 * passes integer sensor and reading codes. startScan clears foundDevices and starts an LE scan
 * filtered by service UUID; DeviceScanCallback fills the list, ScanTimeoutTask stops the scan
 * after 8 s, and listFoundDevices returns the results as text. connect opens a GATT client for one
 * sensor, starts an 8 s timeout and sets the state to 1. HeartRateGattCallback then discovers
 * services and calls retrieveCharacteristic and enableNotification; notification data ends up in
 * heartRate, or in speed and cadence through readCscMeasurement, which getReading returns. The
 * callback classes read and write the package-private fields directly.
 */
package com.calvitec.twonav;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;

public final class BleSensorManager {
	/**
	 * Descriptor that enableNotification writes with ENABLE_NOTIFICATION_VALUE and disconnect
	 * writes with DISABLE_NOTIFICATION_VALUE, to turn the sensor's notifications on or off.
	 */
	public static final UUID CLIENT_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	// Heart Rate
	/**
	 * The UUID for the heart rate service.
	 */
	static final UUID heartRateServiceUuid = UUID
			.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	/**
	 * Measurement characteristic that retrieveCharacteristic looks up in the heart rate service;
	 * HeartRateGattCallback parses its notifications into heartRate.
	 */
	private static final UUID heartRateMeasurementUuid = UUID
			.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	// Cycling for Speed and Cadence
	static final UUID cscServiceUuid = UUID
			.fromString("00001816-0000-1000-8000-00805f9b34fb");
	/**
	 * Measurement characteristic of the CSC service; readCscMeasurement parses its value into
	 * speed and cadence.
	 */
	private static final UUID cscMeasurementUuid = UUID
			.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

	/**
	 * Created in the constructor and used only to post ScanTimeoutTask, which stops a scan 8 s
	 * after startScan begins it.
	 */
	private Handler handler;
	private BluetoothManager bluetoothManager;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Scan results: DeviceScanCallback adds each device once, startScan clears the list first, and
	 * listFoundDevices turns it into text.
	 */
	ArrayList<BluetoothDevice> foundDevices;
	// HEART RATE
	public int hrConnectionState;
	/**
	 * Latest heart rate in bpm, written by HeartRateGattCallback on each notification and reset to
	 * 0 by disconnect.
	 */
	public float heartRate;
	BluetoothGatt hrGatt;
	BluetoothGattService hrService;
	BluetoothGattCharacteristic hrCharacteristic;
	// CSC
	public float wheelPerimeter;
	/**
	 * Same meaning as the heart rate state: 0 when idle or failed, 1 once connect has started a
	 * GATT connection.
	 */
	public int cscConnectionState;
	/**
	 * Cadence in revolutions per minute and, in the next field, speed in metres per second;
	 * readCscMeasurement computes both and disconnect resets them to 0.
	 */
	public float cadence;
	public float speed;
	BluetoothGatt cscGatt;
	BluetoothGattService cscService;
	BluetoothGattCharacteristic cscCharacteristic;
	// CALLBACKS
	BluetoothAdapter.LeScanCallback leScanCallback;
	/**
	 * Kept for the manager's lifetime and handed to connectGatt on every connect, so GATT events
	 * reach this instance.
	 */
	private final BluetoothGattCallback hrGattCallback;
	private final BluetoothGattCallback cscGattCallback;

	public TwoNav twoNav;
	/**
	 * These run the 8 s connect timeout tasks. cancelTimer replaces each one after cancelling it,
	 * because a cancelled java.util.Timer accepts no new tasks.
	 */
	Timer hrTimer;
	Timer cscTimer;

	/**
	 * Previous CSC samples that each new measurement is compared against. Event times of -1 mean
	 * there is no previous sample, so the first one after connecting only sets the baseline.
	 */
	float lastWheelEventTime;
	float lastCrankEventTime;
	long lastWheelRevolutions;
	long lastCrankRevolutions;

	/**
	 * Every field first gets its idle value: states 0, readings 0, wheel perimeter 1000 mm and
	 * event times -1. The host is stored only after that, so the object starts disconnected with
	 * no baseline samples.
	 */
	BleSensorManager(TwoNav main) {
		this.twoNav = null;
		this.handler = null;
		this.bluetoothManager = null;
		bluetoothAdapter = null;
		foundDevices = new ArrayList<BluetoothDevice>();

		// INITIALIZING VARIABLES
		this.hrConnectionState = 0;
		this.heartRate = 0;
		hrGatt = null;
		hrService = null;
		hrCharacteristic = null;

		this.wheelPerimeter = 1000;
		this.cscConnectionState = 0;
		this.cadence = 0;
		this.speed = 0;
		cscGatt = null;
		cscService = null;
		cscCharacteristic = null;

		this.leScanCallback = new DeviceScanCallback(this);
		this.hrGattCallback = new HeartRateGattCallback(this);
		this.cscGattCallback = new CscGattCallback(this);

		// CSC variables
		this.lastWheelEventTime = -1;
		this.lastCrankEventTime = -1;
		this.lastWheelRevolutions = 0;
		this.lastCrankRevolutions = 0;

		this.twoNav = main;
		// The no-argument Handler binds to the Looper of the constructing thread, so that thread
		// must have one, and ScanTimeoutTask runs on it.
		this.handler = new Handler();
		Log.e("BLE Devices: ", "Handler Created");

		this.hrTimer = new Timer();
		this.cscTimer = new Timer();
	}

	/**
	 * Describes a Bluetooth low energy device by its name and address.
	 * 
	 * @param device
	 *            The Bluetooth device to be described.
	 * @return A short textual description of the device.
	 */
	static String describeDevice(BluetoothDevice device) {
		// A null device gives an empty string; otherwise the result is name|address; so that
		// listFoundDevices can join entries directly. A device without a name yields the text null
		// before the bar.
		StringBuilder builder = new StringBuilder();
		if (device == null) {
			return builder.toString();
		}
		builder.append(device.getName());
		builder.append('|').append(device.getAddress()).append(';');
		return builder.toString();
	}

	// RETRIEVE CHARACTERISTIC
	void retrieveCharacteristic(SensorProfile sensorType) {
		// Called once the service is known; on success it goes straight on to enableNotification.
		// A missing characteristic sets the sensor's state to 0, so connect can be called again.
		switch (sensorType) {
		case HEART_RATE:
			// retrieve HR service
			if (hrService != null) {
				Log.e("Ble Devices", "Getting Heart Rate Measurement characteristic");

				hrCharacteristic = hrService
						.getCharacteristic(heartRateMeasurementUuid);
				if (hrCharacteristic == null) {
					Log.e("Ble Error",
							"Could not find Heart Rate Measurement Characteristic");
					this.hrConnectionState = 0;
					return;
				}
				Log.e("Ble Devices", "Heart Rate Measurement characteristic retrieved properly");

				// add listener
				enableNotification(sensorType);
			} else {
				Log.e("Ble Error", "HR Characteristic failed. Service is null");
				return;
			}

			break;
		case CADENCE_AND_CYCLING_SPEED:
			// retrieve CSC service
			if (cscService != null) {
				Log.e("Ble Devices", "Getting CSC Measurement characteristic");

				cscCharacteristic = cscService
						.getCharacteristic(cscMeasurementUuid);
				if (cscCharacteristic == null) {
					Log.e("Ble Error", "Could not find CSC Characteristic");
					this.cscConnectionState = 0;
					return;
				}
				Log.e("Ble Devices", "CSC Measurement characteristic retrieved properly");

				// add listener
				enableNotification(sensorType);
			} else {
				Log.e("Ble Error", "HR Characteristic failed. Service is null");
				return;
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Enables notifications for the measurement characteristic of the given
	 * sensor and opens the confirmation popup once the descriptor is written.
	 */
	private void enableNotification(SensorProfile sensorType) {

		// setCharacteristicNotification only turns on local delivery of notifications; the sensor
		// starts sending them only after the descriptor write, so both steps are needed. A failure
		// in either step sets the state to 0.
		switch (sensorType) {
		case HEART_RATE:
			if (hrGatt != null) {
				Log.e("Ble Devices", "Enabling notification for Heart Rate");

				if (!hrGatt.setCharacteristicNotification(hrCharacteristic,
						true)) {
					Log.e("Ble Error", "Enabling HR notification failed!");
					this.hrConnectionState = 0;
					return;
				}
				BluetoothGattDescriptor descriptor = hrCharacteristic
						.getDescriptor(CLIENT_CONFIG_UUID);
				if (descriptor != null) {
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// Right after this write is issued, the host is sent an openModalPopup message
					// through twoNav.
					hrGatt.writeDescriptor(descriptor);
					Log.e("Ble Devices", "HR Notification enabled");
					twoNav.PDAUIEnginePostMessageString(1029,
							"openModalPopup", "{H1568}");
					Log.e("Ble Devices", "Popup saying ok opened");
				} else {
					Log.e("Ble Error",
							"Could not get descriptor for HR characteristic! Notification are not enabled.");
					this.hrConnectionState = 0;
				}
			} else {
				Log.e("Ble Error",
						"Notifications not enabled. HR Gatt is null");
			}

			break;
		case CADENCE_AND_CYCLING_SPEED:
			if (cscGatt != null) {
				Log.e("Ble Devices", "Enabling notification for CSC");
				if (!cscGatt.setCharacteristicNotification(cscCharacteristic,
						true)) {
					Log.e("Ble Error", "Enabling CSC notification failed!");
					this.cscConnectionState = 0;
					return;
				}

				BluetoothGattDescriptor descriptor = cscCharacteristic
						.getDescriptor(CLIENT_CONFIG_UUID);
				if (descriptor != null) {
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					cscGatt.writeDescriptor(descriptor);
					Log.e("Ble Devices", "CSC Notification enabled");
					twoNav.PDAUIEnginePostMessageString(1029,
							"openModalPopup", "{H1570}");
				} else {
					Log.e("Ble Error",
							"Could not get descriptor for CSC characteristic! Notification are not enabled.");
					this.cscConnectionState = 0;
				}
			} else {
				Log.e("Ble Error",
						"Notifications not enabled. CSC Gatt is null");
			}
			break;
		default:
			break;
		}
		Log.e("Ble Devices", "enable notification func ok");
	}

	/**
	 * Initializes {@link #bluetoothManager} and {@link #bluetoothAdapter}.
	 * 
	 * @return {@code true} if and only if both the Bluetooth manager and
	 *         adapter are available.
	 */
	private boolean initBluetoothAdapter() {
		// Get an interface to the Bluetooth radio.
		bluetoothManager = (BluetoothManager) twoNav
				.getSystemService(Context.BLUETOOTH_SERVICE);

		if (bluetoothManager != null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		if ((bluetoothManager == null) || (bluetoothAdapter == null)) {
			return false;
		}

		return true;
	}

	/**
	 * Cancels any pending timeout task for the sensor, and purge then reports how many cancelled
	 * tasks left the queue. The fresh Timer is needed because a cancelled java.util.Timer throws
	 * on schedule, which the next connect calls.
	 */
	void cancelTimer(SensorProfile sensorType) {
		switch (sensorType) {
		case HEART_RATE:
			if (hrTimer != null) {
				hrTimer.cancel();
				Log.e("Ble Devices", "Purging " + hrTimer.purge() + " elements");

				Log.e("Ble Devices", "HR TIMER CANECELLED");
				hrTimer = new Timer();
			}
			break;
		case CADENCE_AND_CYCLING_SPEED:
			if (cscTimer != null) {
				cscTimer.cancel();
				Log.e("Ble Devices", "Purging " + cscTimer.purge() + " elements");
				cscTimer = new Timer();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts service discovery on the sensor's GATT once it is connected.
	 */
	void onSensorConnected(SensorProfile sensorType) {
		// Assumes the sensor's GATT client is non-null, as connect leaves it; the discovered
		// services arrive later in the GATT callback.
		Log.e("Ble Devices", "Starting discovering services of " + sensorType);
		if (sensorType == SensorProfile.HEART_RATE) {
			hrGatt.discoverServices();
		} else {
			cscGatt.discoverServices();
		}
	}

	/**
	 * Once services are discovered: stops the connect timeout and gets the sensor's service; a
	 * missing service sets the state back to 0.
	 */
	void onSensorReady(SensorProfile sensorType) {
		// Cancelling first keeps the connect timeout from firing once discovery has finished.
		cancelTimer(sensorType);
		if (sensorType == SensorProfile.HEART_RATE) {
			hrService = (hrGatt != null) ? hrGatt.getService(heartRateServiceUuid) : null;
			if (hrService == null) {
				this.hrConnectionState = 0;
			}
		} else {
			cscService = (cscGatt != null) ? cscGatt.getService(cscServiceUuid) : null;
			if (cscService == null) {
				Log.e("Ble Error", "Could not get CSC Service");
				this.cscConnectionState = 0;
			}
		}
	}

	/**
	 * Requests an activity to enable Bluetooth radio if currently disabled.
	 * 
	 * @return {@code true} if and only if Bluetooth is enabled.
	 */
	private boolean ensureBluetoothEnabled() {
		Log.e("Ble Devices", "Checking if BT is enabled");

		// bluetoothAdapter must be non-null here; both callers run initBluetoothAdapter first and
		// stop if it fails.
		if (bluetoothAdapter.isEnabled()) {
			Log.e("Ble Devices", "BT is enabled");
			return true;
		}

		// The request goes out with code 300, and the method returns false at once without waiting
		// for the user. The caller must therefore retry the scan or connect after Bluetooth is on.
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		twoNav.startActivityForResult(intent, 300);
		Log.e("Ble Devices",
				"BT is disabled. Use Setting to enable it and then come back to this app");
		return false;
	}

	/**
	 * Maps host codes 0 to 3 to profiles; any other code, for example 7 or -1, falls back to
	 * HEART_RATE.
	 */
	private static SensorProfile parseSensorType(int sensorType) {
		switch (sensorType) {
		case 0:
			return SensorProfile.HEART_RATE;
		case 1:
			return SensorProfile.CADENCE_AND_CYCLING_SPEED;
		case 2:
			return SensorProfile.CADENCE;
		case 3:
			return SensorProfile.CYCLING_SPEED;
		default:
			return SensorProfile.HEART_RATE;
		}
	}

	// Parses the latest CSC measurement and updates speed and cadence
	void readCscMeasurement() {
		long crankRevolutions = 0;
		float crankEventTime = 0;
		boolean wheelDataPresent = false;
		String summary = "";
		Log.e("CSC", "Getting CSC Measurement");
		// Byte 0 holds flags: bit 0 marks wheel data and bit 1 marks crank data. The array must
		// hold at least one byte.
		byte[] value = cscCharacteristic.getValue();
		if ((value[0] & 1) != 0) {
			wheelDataPresent = true;
		}
		boolean crankDataPresent = (value[0] & 2) != 0;
		float wheelEventTime;
		long wheelRevolutions;
		if (wheelDataPresent) {
			// Wheel data sits right after the flags: a uint32 revolution count at offset 1, then a
			// uint16 event time at offset 5 in 1/1024 s units; for example, 2048 becomes 2.0 s.
			wheelRevolutions = cscCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1).intValue();
			wheelEventTime = cscCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5).intValue() / 1024.0F;
			summary = "\n ------ Wheel Revoultion Data: ------\n\t\tCummulative Wheel revolutions: "
					+ wheelRevolutions + "\n"
					+ "\t\tLast Wheel Event Time:         " + wheelEventTime
					+ " seconds\n";
		} else {
			wheelEventTime = 0;
			wheelRevolutions = 0;
		}
		if (crankDataPresent) {
			// crank data follows the wheel data only when the latter is present
			int crankOffset = wheelDataPresent ? 7 : 1;
			// Crank data is a uint16 revolution count followed by a uint16 event time, also in
			// 1/1024 s.
			crankRevolutions = cscCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, crankOffset).intValue();
			crankEventTime = cscCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, crankOffset + 2).intValue() / 1024.0F;
			summary = summary + "\n ------ Crank Revoultion Data: ------\n"
					+ "\t\tCummulative Crank revolutions: " + crankRevolutions + "\n"
					+ "\t\tLast Crank Event Time:         " + crankEventTime
					+ " seconds\n";
		}
		Log.e("CSC", summary);
		Log.e("CSC Values", "Wheel perimeter:" + this.wheelPerimeter + " mm");
		if (wheelDataPresent) {
			long revolutionDelta = wheelRevolutions - this.lastWheelRevolutions;
			// the revolutions counter wraps at 32 bits
			if (wheelRevolutions < this.lastWheelRevolutions) {
				revolutionDelta = (long) (revolutionDelta + Math.pow(2.0, 32.0));
			}
			float timeDelta = wheelEventTime - this.lastWheelEventTime;
			// the event time wraps at 16 bits in 1/1024 s units
			if (wheelEventTime < this.lastWheelEventTime) {
				// For example, a last time of 63.5 s and a new time of 0.5 s give -63.0 +
				// 65536/1024 = -63.0 + 64.0 = 1.0 s.
				timeDelta = (float) (timeDelta + Math.pow(2.0, 16.0) / 1024.0);
			}
			// No speed is computed for the first sample after connect (last time -1) or when the
			// time has not advanced. A repeated time with new revolutions leaves the old speed in
			// place.
			if (this.lastWheelEventTime >= 0 && revolutionDelta >= 0 && timeDelta > 0) {
				// For example, 2 revolutions on a 2100 mm wheel in 1 s gives 2 * 2100 / 1000 = 4.2 m/s.
				this.speed = revolutionDelta * this.wheelPerimeter / (1000.0F * timeDelta);
				Log.e("CSC Values", "Speed:" + this.speed + " m/s");
			} else if (this.lastWheelEventTime >= 0 && revolutionDelta == 0 && timeDelta == 0) {
				// A repeated event time with no new revolution: the wheel has stopped.
				this.speed = 0;
			}
			// The baseline moves on every sample, even one that produced no speed, so the next
			// delta is measured from this sample.
			this.lastWheelRevolutions = wheelRevolutions;
			this.lastWheelEventTime = wheelEventTime;
		}
		if (crankDataPresent) {
			long revolutionDelta = crankRevolutions - this.lastCrankRevolutions;
			if (crankRevolutions < this.lastCrankRevolutions) {
				// Crank revolutions wrap at 16 bits: a last count of 65535 and a new count of 1
				// give -65534 + 65536 = 2.
				revolutionDelta = (long) (revolutionDelta + Math.pow(2.0, 16.0));
			}
			float timeDelta = crankEventTime - this.lastCrankEventTime;
			if (crankEventTime < this.lastCrankEventTime) {
				timeDelta = (float) (timeDelta + Math.pow(2.0, 16.0) / 1024.0);
			}
			if (this.lastCrankEventTime >= 0 && revolutionDelta >= 0 && timeDelta > 0) {
				// Example: 3 crank revolutions over 2.0 s give 3 * 60 / 2 = 90 rpm.
				this.cadence = revolutionDelta * 60.0F / timeDelta;
				Log.e("CSC Values", "Cadence:" + this.cadence + " rpm");
			} else if (this.lastCrankEventTime >= 0 && revolutionDelta == 0 && timeDelta == 0) {
				// A repeated event time with no new revolution: the crank has stopped.
				this.cadence = 0;
			}
			this.lastCrankRevolutions = crankRevolutions;
			this.lastCrankEventTime = crankEventTime;
		}
	}

	/**
	 * Joins describeDevice entries in list order; for example, two devices give
	 * name1|addr1;name2|addr2; and an empty list gives an empty string.
	 */
	public final String listFoundDevices() {
		String deviceList = "";
		int id = 1;
		for (BluetoothDevice device : this.foundDevices) {
			String deviceDescription = describeDevice(device);
			deviceList += deviceDescription;
			Log.e("Ble Devices", id + ". Device " + deviceDescription + " added to list");
			id++;
		}
		return deviceList;
	}

	/**
	 * The perimeter is in millimetres, since readCscMeasurement divides by 1000. It is stored as
	 * given, takes effect from the next CSC sample, and true is always returned.
	 */
	public final boolean setWheelPerimeter(float wheelSize) {
		Log.e("Ble Devices", "Wheel perimeter setted to" + wheelSize);
		this.wheelPerimeter = wheelSize;
		return true;
	}

	/**
	 * Returns false without scanning when the adapter is missing or Bluetooth is off. Otherwise it
	 * clears the old results, starts a filtered scan and blocks the caller before returning true.
	 */
	public final boolean startScan(int sensor) {
		SensorProfile sensorType = parseSensorType(sensor);
		if (!initBluetoothAdapter()) {
			return false;
		}
		if (!ensureBluetoothEnabled()) {
			return false;
		}

		this.foundDevices.clear();
		Log.e("Ble Devices", "Clearing devices list");

		switch (sensorType) {
		case HEART_RATE:
			final UUID[] heartRateServiceUuids = { heartRateServiceUuid };
			// The service UUID filter lets only devices advertising the heart rate service reach
			// DeviceScanCallback.
			this.bluetoothAdapter.startLeScan(heartRateServiceUuids,
					leScanCallback);
			Log.e("Ble Devices", "Scan for BLE HR Devices Started");

			// The scan is stopped 8000 ms later on the handler's thread.
			this.handler.postDelayed(new ScanTimeoutTask(this, sensorType), 8000);
			break;
		case CADENCE_AND_CYCLING_SPEED:
			final UUID[] cscUuids = { cscServiceUuid };
			this.bluetoothAdapter.startLeScan(cscUuids, this.leScanCallback);
			Log.e("Ble Devices", "Scan for BLE CSC Devices Started");
			this.handler.postDelayed(new ScanTimeoutTask(this, sensorType), 8000);
			break;
		// Codes 2 and 3 start no scan, but the method still clears the list, waits and returns
		// true.
		default:
			break;
		}

		// The lock is local, so nothing else can notify it. The call blocks for about 12 s, longer
		// than the 8 s scan window, unless interrupted, and then returns true.
		Object waitLock = new Object();
		try {
			synchronized (waitLock) {
				waitLock.wait(12000);
			}
		} catch (InterruptedException e) {
			Log.e("Ble Devices", "DEG InterruptedException = \"" + e + "\"");
		}
		return true;
	}

	/**
	 * Only codes 0 and 1 are accepted, and the sensor's state must be 0; on success the state
	 * becomes 1 with an 8 s timeout running. Returns false when Bluetooth is unavailable or off,
	 * when the state is not 0, or when no device is obtained for the address.
	 */
	public final boolean connect(String deviceAddress, int sensor) {
		boolean returnValue = true;
		SensorProfile sensorType = parseSensorType(sensor);

		switch (sensorType) {
		case HEART_RATE:
			Log.e("Ble Devices", "Connecting HR Service to address" + deviceAddress);
			break;
		case CADENCE_AND_CYCLING_SPEED:
			Log.e("Ble Devices", "Connecting CSC Service to address" + deviceAddress);
			break;
		default:
			return false;
		}

		Log.e("Ble Devices", "Connecting to: " + deviceAddress);
		returnValue = initBluetoothAdapter();
		if (returnValue) {
			returnValue = ensureBluetoothEnabled();
		}

		// Every setup failure lands here and the method returns false; ensureBluetoothEnabled may
		// already have asked the user to switch Bluetooth on.
		if ((this.bluetoothAdapter == null) || (!returnValue)) {
			Log.e("Ble Devices", "Bluetooth Adapter is null");
		} else {
			switch (sensorType) {
			case HEART_RATE:
				// if the service is not connected
				if (this.hrConnectionState == 0) {
					Log.e("Ble Devices", "Getting device");
					BluetoothDevice device = this.bluetoothAdapter
							.getRemoteDevice(deviceAddress);
					if (device != null) {
						Log.e("Ble Devices", "Connecting gatt");
						// A client left open by a failed setup is closed before a new one.
						if (this.hrGatt != null) this.hrGatt.close();
						// With autoConnect true, the platform keeps trying in the background; the
						// outcome arrives through hrGattCallback, not through this return value.
						this.hrGatt = device.connectGatt(twoNav, true, this.hrGattCallback);
						Log.e("Ble Devices", "gatt connected");

						// If services are not discovered within 8000 ms, HeartRateTimeoutTask
						// runs; onServicesDiscovered and disconnect cancel it through cancelTimer.
						this.hrTimer.schedule(new HeartRateTimeoutTask(this), 8000);
						Log.e("Ble Devices", "HR TIMER STARTED");
						this.hrConnectionState = 1;
					} else {
						returnValue = false;
					}
				} else {
					returnValue = false;
				}
				break;
			case CADENCE_AND_CYCLING_SPEED:
				// if the service is not connected
				if (this.cscConnectionState == 0) {
					BluetoothDevice device = this.bluetoothAdapter
							.getRemoteDevice(deviceAddress);
					if (device != null) {
						if (this.cscGatt != null) this.cscGatt.close();
						this.cscGatt = device
								.connectGatt(twoNav, true, cscGattCallback);
						// Same 8000 ms timeout for the CSC side, run by CscTimeoutTask.
						this.cscTimer.schedule(new CscTimeoutTask(this), 8000);
						this.cscConnectionState = 1;
					} else {
						returnValue = false;
					}
				} else {
					returnValue = false;
				}
				break;
			default:
				returnValue = false;
				break;
			}
		}
		Log.e("Ble Devices",
				"connect sale con" + (returnValue == true ? "ok" : "no ok"));
		return returnValue;
	}

	/**
	 * Tears down in a fixed order: cancel the timeout, turn off notifications, disconnect, then
	 * close and drop the GATT client. Codes 2 and 3 return false with no effect; otherwise true is
	 * returned even if a step fails.
	 */
	public final boolean disconnect(int sensor) {
		boolean returnValue = true;
		SensorProfile sensorType = parseSensorType(sensor);

		switch (sensorType) {
		case HEART_RATE:
			Log.e("Ble Devices", "Disconnecting BLE HR Device");
			break;
		case CADENCE_AND_CYCLING_SPEED:
			Log.e("Ble Devices", "Disconnecting BLE CSC Device");
			break;
		default:
			return false;
		}

		cancelTimer(sensorType);

		// disable notification
		switch (sensorType) {
		case HEART_RATE:
			if (hrGatt != null) {
				if (hrCharacteristic != null) {
					Log.e("Ble Devices", "Disabling notification for Heart Rate");
					if (!hrGatt.setCharacteristicNotification(hrCharacteristic,
							false)) {
						Log.e("Ble Devices", "Disabling HR notification failed!");
						// This break only leaves the notification step; the disconnect and close
						// steps below still run.
						break;
					}
					BluetoothGattDescriptor descriptor = hrCharacteristic
							.getDescriptor(CLIENT_CONFIG_UUID);
					if (descriptor != null) {
						descriptor
								.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						hrGatt.writeDescriptor(descriptor);
						Log.e("Ble Devices", "HR Notification disabled");
					} else {
						Log.e("Ble Devices",
								"Could not get descriptor for HR characteristic! Notification could be still enabled.");
						break;
					}
				} else {
					Log.e("Ble Devices",
							"No HR notifications. Continuing disconnection..");
				}
			} else {
				Log.e("Ble Devices",
						"Notifications disabled. CSC Gatt is null");
			}
			break;
		case CADENCE_AND_CYCLING_SPEED:
			if (cscGatt != null) {
				if (cscCharacteristic != null) {
					Log.e("Ble Devices", "Disabling notification for CSC");
					if (!cscGatt.setCharacteristicNotification(
							cscCharacteristic, false)) {
						Log.e("Ble Devices", "Disabling CSC notification failed!");
						break;
					}

					BluetoothGattDescriptor descriptor = cscCharacteristic
							.getDescriptor(CLIENT_CONFIG_UUID);
					if (descriptor != null) {
						descriptor
								.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						cscGatt.writeDescriptor(descriptor);
						Log.e("Ble Devices", "CSC Notification disabled");
					} else {
						Log.e("Ble Devices",
								"Could not get descriptor for CSC characteristic! Notification could be still enabled.");
						break;
					}
				} else {
					Log.e("Ble Devices",
							"No CSC notifications. Continuing disconnection..");
				}
			} else {
				Log.e("Ble Devices",
						"Disabling notification. CSC Gatt is null");
			}

			break;
		default:
			break;
		}

		// Gatt disconnect
		switch (sensorType) {
		case HEART_RATE:
			Log.e("Ble Devices", "Disconnecting from HR BLE device");
			if (this.hrGatt != null) {
				this.hrGatt.disconnect();
			}
			// State and reading are cleared here, before close, so getConnectionState and
			// getReading report 0 at once.
			this.hrConnectionState = 0;
			heartRate = 0;
			break;
		case CADENCE_AND_CYCLING_SPEED:
			Log.e("Ble Devices", "Disconnecting from CSC BLE device");
			if (this.cscGatt != null) {
				this.cscGatt.disconnect();
			}
			this.cscConnectionState = 0;
			this.cadence = 0;
			this.speed = 0;
			// Event times go back to -1 so that the first sample after the next connect only sets
			// a baseline, which is why the revolution counters are not reset.
			this.lastWheelEventTime = -1;
			this.lastCrankEventTime = -1;
			break;
		default:
			break;
		}
		Log.e("Ble Devices", "Gatt disconnected");

		// close gatt
		switch (sensorType) {
		case HEART_RATE:
			if (this.hrGatt != null) {
				this.hrGatt.close();
			}
			// Nulling the reference lets connect create a fresh client and keeps connect from
			// closing this one a second time.
			this.hrGatt = null;
			break;
		case CADENCE_AND_CYCLING_SPEED:
			if (this.cscGatt != null) {
				this.cscGatt.close();
			}
			this.cscGatt = null;
			break;
		default:
			break;
		}

		Log.e("Ble Devices", "Gatt Closed");
		return returnValue;
	}

	/**
	 * Returns the stored state for codes 0 and 1. Codes 2 and 3 always give 0, and other codes
	 * read the heart rate state through parseSensorType.
	 */
	public final int getConnectionState(int sensor) {
		SensorProfile sensorType = parseSensorType(sensor);
		int returnValue = 0;
		switch (sensorType) {
		case HEART_RATE:
			returnValue = this.hrConnectionState;
			break;
		case CADENCE_AND_CYCLING_SPEED:
			returnValue = this.cscConnectionState;
			break;
		default:
			break;
		}

		return returnValue;
	}

	/**
	 * Reading codes are 0 for heart rate, 1 for cadence and 2 for speed; any other code means
	 * heart rate. Only a positive value is returned, so a stored 0 or negative value gives 0.
	 */
	public final float getReading(int readingCode) {
		float returnValue = 0;
		MeasurementType reading;
		switch (readingCode) {
		case 0:
			reading = MeasurementType.HEART_RATE;
			break;
		case 1:
			reading = MeasurementType.CADENCE;
			break;
		case 2:
			reading = MeasurementType.CYCLING_SPEED;
			break;
		default:
			reading = MeasurementType.HEART_RATE;
			break;
		}
		switch (reading) {
		case HEART_RATE:
			if (this.heartRate > 0) {
				returnValue = this.heartRate;
			}
			break;
		case CADENCE:
			if (this.cadence > 0) {
				returnValue = this.cadence;
			}
			break;
		case CYCLING_SPEED:
			if (this.speed > 0) {
				returnValue = this.speed;
			}
			break;
		default:
			break;
		}
		return returnValue;
	}

}
