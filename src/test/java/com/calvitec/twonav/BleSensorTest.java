/*
 * Drives BleSensorManager through Robolectric's Bluetooth shadows. The test plays the sensor's
 * side: it offers a GATT service, changes the connection state and pushes measurement
 * notifications, then reads connection states, readings and the popup messages the engine
 * receives. Sensor index 0 is heart rate and 1 is speed and cadence. Connect timeouts are checked
 * through the timer's cancelled state, or fired by hand through ArmedTimer.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.calvitec.twonav.engine.NavEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** BLE sensors: BleSensorManager, its scan and GATT callbacks, ScanTimeoutTask and the timeout tasks. */
public class BleSensorTest extends TwoNavRun {
	static final String HEART_RATE_SENSOR = "C0:00:00:00:00:01";
	static final String CSC_SENSOR = "C0:00:00:00:00:02";
	static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

	/** Records what connect schedules instead of running it 8 s later. */
	static class ArmedTimer extends Timer {
		TimerTask task;
		long delay;

		ArmedTimer() {
			// A daemon timer, so it cannot keep the test JVM alive.
			super(true);
		}

		@Override
		public void schedule(TimerTask task, long delay) {
			this.task = task;
			this.delay = delay;
		}
	}

	BleSensorManager sensors;

	BleSensorManager launchWithBluetoothOn() {
		launch();
		// Bluetooth is switched on after launch, because connect and startScan refuse while it is
		// off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		sensors = activity.bleSensorManager;
		return sensors;
	}

	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** The sensor's side: its service with the measurement characteristic and its notification switch. */
	static BluetoothGattCharacteristic offer(BluetoothGatt gatt, UUID service, UUID measurement) {
		BluetoothGattService offered = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(measurement,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// BleSensorManager writes this client configuration descriptor to switch notifications on
		// or off, and the shadow records the bytes written.
		characteristic.addDescriptor(new BluetoothGattDescriptor(BleSensorManager.CLIENT_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		offered.addCharacteristic(characteristic);
		shadowOf(gatt).addDiscoverableService(offered);
		shadowOf(gatt).allowCharacteristicNotification(characteristic);
		return characteristic;
	}

	static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, ByteBuffer value) {
		characteristic.setValue(value.array());
		// The callback is invoked directly, as if the sensor had sent a notification.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
	}

	static ByteBuffer bytes(int size, int flags) {
		// Little-endian, with the flags byte first. The position stays after the flags, so the
		// caller's put calls append the fields.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put((byte) flags);
	}

	/** Connects, lets the sensor answer, and checks the discovery: state 2, timeout cancelled, notifications on. */
	BluetoothGattCharacteristic connectAndDiscover(int sensor, String address,
			UUID service, UUID measurement, String popup) throws Exception {
		BluetoothDevice device = device(address, "Sensor");
		// A fresh connect returns true and sits in state 1 until the link comes up.
		assertTrue(sensors.connect(address, sensor));
		assertEquals(1, sensors.getConnectionState(sensor));
		Timer timeout = sensor == 0 ? sensors.hrTimer : sensors.cscTimer;
		BluetoothGatt gatt = sensor == 0 ? sensors.hrGatt : sensors.cscGatt;
		// The service is offered before the connection change, so discovery after connecting finds
		// it.
		BluetoothGattCharacteristic characteristic = offer(gatt, service, measurement);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals(2, sensors.getConnectionState(sensor));
		assertTrue(engineReceives("1029 openModalPopup " + popup));
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		TimerTask nothing = new TimerTask() {
			@Override
			public void run() {
			}
		};
		// Timer.schedule throws IllegalStateException only on a cancelled timer, so this proves
		// the connect timeout was cancelled.
		assertThrows("the connect timeout still runs", IllegalStateException.class, () -> timeout.schedule(nothing, 1));
		// A second connect on an already connected slot is refused.
		assertFalse(sensors.connect(address, sensor));
		return characteristic;
	}

	@Test
	public void heartRateSensorReportsUntilItDisconnects() throws Exception {
		launchWithBluetoothOn();
		BluetoothGattCharacteristic measurement = connectAndDiscover(0, HEART_RATE_SENSOR,
				BleSensorManager.heartRateServiceUuid, HEART_RATE_MEASUREMENT, "{H1568}");
		BluetoothGatt gatt = sensors.hrGatt;
		// Flags 0x00 carry an 8-bit rate (72 here); flags 0x01 carry a 16-bit rate (300 below).
		notify(gatt, measurement, bytes(2, 0x00).put((byte) 72));
		assertEquals(72f, sensors.getReading(0), 0f);
		notify(gatt, measurement, bytes(3, 0x01).putShort((short) 300));
		assertEquals(300f, sensors.getReading(0), 0f);

		// A drop from the sensor's side posts the lost popup and resets the state, the reading and
		// the GATT field.
		shadowOf(device(HEART_RATE_SENSOR, "Sensor")).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(engineReceives("1029 openModalPopup {H1569}"));
		assertEquals(0, sensors.getConnectionState(0));
		assertEquals(0f, sensors.getReading(0), 0f);
		assertNull(sensors.hrGatt);
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void speedAndCadenceSensorReportsUntilDisconnected() throws Exception {
		launchWithBluetoothOn();
		BluetoothGattCharacteristic measurement = connectAndDiscover(1, CSC_SENSOR,
				BleSensorManager.cscServiceUuid, CSC_MEASUREMENT, "{H1570}");
		BluetoothGatt gatt = sensors.cscGatt;
		// With flags 3 both the wheel and crank blocks are present, so each sample is 11 bytes: 1
		// flag byte, a 4-byte wheel count and three 2-byte fields.
		sensors.setWheelPerimeter(2100);
		// Wheel: revolutions (uint32) and event time (1/1024 s); crank: revolutions and event time (uint16).
		// The counters kept running before the connect, so the first sample only sets the baseline.
		notify(gatt, measurement, bytes(11, 3).putInt(1200).putShort((short) 63488).putShort((short) 300)
				.putShort((short) 61440));
		assertEquals(0f, sensors.getReading(2), 0f);
		assertEquals(0f, sensors.getReading(1), 0f);
		// Trace: 2 wheel revolutions in (64512 - 63488) / 1024 = 1 s at 2100 each give 4200, read
		// as 4.2. 3 crank revolutions in 2048 / 1024 = 2 s are 1.5 per second, which is 90 per
		// minute.
		notify(gatt, measurement, bytes(11, 3).putInt(1202).putShort((short) 64512).putShort((short) 303)
				.putShort((short) 63488));
		assertEquals(4.2f, sensors.getReading(2), 0.001f);
		assertEquals(90f, sensors.getReading(1), 0.001f);
		// The same sample again: no new revolution at a repeated event time, so the bike has stopped.
		notify(gatt, measurement, bytes(11, 3).putInt(1202).putShort((short) 64512).putShort((short) 303)
				.putShort((short) 63488));
		assertEquals(0f, sensors.getReading(2), 0f);
		assertEquals(0f, sensors.getReading(1), 0f);
		notify(gatt, measurement, bytes(11, 3).putInt(0xFFFFFFFE).putShort((short) 65024).putShort((short) 65534)
				.putShort((short) 64512));
		// Counters and event times wrap: 3 wheel revolutions in 1 s, 4 crank revolutions in 2 s.
		notify(gatt, measurement, bytes(11, 3).putInt(1).putShort((short) 512).putShort((short) 2).putShort((short) 1024));
		// Trace: 0xFFFFFFFE to 1 is 3 revolutions, and 65024 to 512 is 1024 ticks, so 3 × 2100
		// gives 6.3. 65534 to 2 is 4 revolutions, and 64512 to 1024 is 2048 ticks, so 2 per second
		// gives 120.
		assertEquals(6.3f, sensors.getReading(2), 0.001f);
		assertEquals(120f, sensors.getReading(1), 0.001f);
		// Crank data alone: 5 revolutions in 3 s.
		notify(gatt, measurement, bytes(5, 2).putShort((short) 7).putShort((short) 4096));
		// 7 - 2 = 5 revolutions in (4096 - 1024) / 1024 = 3 s gives 100 per minute. Flags 2 carry
		// no wheel block, so the speed keeps 6.3.
		assertEquals(100f, sensors.getReading(1), 0.001f);
		assertEquals(6.3f, sensors.getReading(2), 0.001f);

		// A disconnect the app asks for writes the disable value and resets everything, and unlike
		// a drop it posts no {H1571} popup.
		assertTrue(sensors.disconnect(1));
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals(0, sensors.getConnectionState(1));
		assertEquals(0f, sensors.getReading(1), 0f);
		assertEquals(0f, sensors.getReading(2), 0f);
		assertNull(sensors.cscGatt);
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(NavEngine.received().contains("1029 openModalPopup {H1571}"));

		// The disconnect cleared the baseline, so a new sensor's first sample sets it again.
		NavEngine.clear();
		measurement = connectAndDiscover(1, "C0:00:00:00:00:03", BleSensorManager.cscServiceUuid, CSC_MEASUREMENT,
				"{H1570}");
		notify(sensors.cscGatt, measurement, bytes(11, 3).putInt(50).putShort((short) 1024).putShort((short) 7000)
				.putShort((short) 1024));
		// Counters far from the previous sensor's still read 0, which shows the baseline was
		// reset.
		assertEquals(0f, sensors.getReading(2), 0f);
		assertEquals(0f, sensors.getReading(1), 0f);
	}

	@Test
	public void silentOrLostSensorsAreTornDown() throws Exception {
		launchWithBluetoothOn();
		// The timer is swapped in before connect, so the 8000 ms timeout is recorded instead of
		// scheduled.
		ArmedTimer heartRateTimer = new ArmedTimer();
		sensors.hrTimer = heartRateTimer;
		assertTrue(sensors.connect(HEART_RATE_SENSOR, 0));
		BluetoothGatt gatt = sensors.hrGatt;
		assertEquals(8000, heartRateTimer.delay);
		// Firing the task by hand plays a sensor that never answers: the lost popup is posted, the
		// state returns to 0 and the GATT is closed.
		heartRateTimer.task.run();
		assertTrue(engineReceives("1029 openModalPopup {H1569}"));
		assertEquals(0, sensors.getConnectionState(0));
		assertTrue(shadowOf(gatt).isClosed());

		ArmedTimer cscTimer = new ArmedTimer();
		sensors.cscTimer = cscTimer;
		assertTrue(sensors.connect(CSC_SENSOR, 1));
		gatt = sensors.cscGatt;
		assertEquals(8000, cscTimer.delay);
		cscTimer.task.run();
		assertTrue(engineReceives("1029 openModalPopup {H1571}"));
		assertEquals(0, sensors.getConnectionState(1));
		assertTrue(shadowOf(gatt).isClosed());

		// A speed and cadence sensor that drops while connecting.
		NavEngine.clear();
		String other = "C0:00:00:00:00:03";
		assertTrue(sensors.connect(other, 1));
		gatt = sensors.cscGatt;
		// A disconnect that arrives while still connecting tears the slot down the same way the
		// timeout does.
		shadowOf(device(other, "Sensor")).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(engineReceives("1029 openModalPopup {H1571}"));
		assertEquals(0, sensors.getConnectionState(1));
		assertNull(sensors.cscGatt);
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void scanListsEachSensorOnceAndStopsAfterEightSeconds() throws Exception {
		launchWithBluetoothOn();
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// startScan does not return until its wait ends, so it runs in a FutureTask on its own
		// thread.
		FutureTask<Boolean> scan = new FutureTask<>(() -> sensors.startScan(0));
		Thread scanner = startAndAwaitWait(scan);
		assertTrue(adapter.getLeScanCallbacks().contains(sensors.leScanCallback));
		BluetoothDevice belt = device(HEART_RATE_SENSOR, "Belt");
		// The belt is reported twice but listed only once.
		for (BluetoothDevice found : new BluetoothDevice[] { belt, belt, device(CSC_SENSOR, "Watch") }) {
			sensors.leScanCallback.onLeScan(found, -60, new byte[0]);
		}
		// At 7.9 s the scan is still running; 200 ms more passes the 8 s mark and the callback is
		// removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
		assertTrue(adapter.getLeScanCallbacks().contains(sensors.leScanCallback));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		// Each found device is listed as name|address followed by a semicolon.
		assertEquals("Belt|" + HEART_RATE_SENSOR + ";Watch|" + CSC_SENSOR + ";", sensors.listFoundDevices());
		assertTrue(scanner.isAlive());
		assertTrue(scan.get(15, TimeUnit.SECONDS));

		// The speed and cadence scan starts afresh and stops the same way; an interrupt ends its wait.
		FutureTask<Boolean> cscScan = new FutureTask<>(() -> sensors.startScan(1));
		scanner = startAndAwaitWait(cscScan);
		// A new scan starts with an empty list.
		assertEquals("", sensors.listFoundDevices());
		assertTrue(adapter.getLeScanCallbacks().contains(sensors.leScanCallback));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		// The interrupt ends startScan's wait, after which it returns true.
		scanner.interrupt();
		assertTrue(cscScan.get(2, TimeUnit.SECONDS));
	}

	@Test
	public void bluetoothOffAsksToEnableIt() throws Exception {
		launch();
		BleSensorManager sensors = activity.bleSensorManager;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ShadowActivity screen = shadowOf(activity);
		assertFalse(sensors.startScan(0));
		// Request code 300 is the one TwoNav.onActivityResult handles for enabling Bluetooth.
		assertEquals(300, screen.getNextStartedActivityForResult().requestCode);
		assertFalse(sensors.connect(HEART_RATE_SENSOR, 0));
		ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
		assertEquals(300, request.requestCode);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// A refused connect leaves the slot in state 0.
		assertEquals(0, sensors.getConnectionState(0));
	}
}
