/*
 * Exercises the Bluetooth link to an NMEA GPS under Robolectric, with the adapter and device
 * supplied by shadows and a piped stream, written from the test, acting as the device's side of
 * the socket. BluetoothLink calls block, so each test drives them from plain threads and waits on
 * them with timeouts. It then checks the order of the entries the engine recorded, read through
 * NavEngine.received(). The feeder field holds the open stream end from connectGps until the
 * @After hook, which closes it so that a reader blocked on it can end.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.calvitec.twonav.engine.NavEngine;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Bluetooth NMEA GPS: BluetoothLink, NmeaReaderThread, DeviceFoundReceiver, BluetoothStateWaiter. */
public class BluetoothLinkTest extends TwoNavRun {
	/**
	 * Address that connectGps registers and connects; the engine's name-and-address report is
	 * compared against it.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Write end of the connected socket's input stream, set by connectGps and null in tests that
	 * never connect.
	 */
	PipedOutputStream feeder;

	@After
	public void endDeviceStream() throws Exception {
		// A reader left blocked on its stream would hold the activity's teardown.
		if (feeder != null) {
			feeder.close();
		}
	}

	/**
	 * Starts the call on a new thread and returns its task, so a test can wait on a blocking
	 * BluetoothLink call through get with a timeout.
	 */
	static <T> FutureTask<T> inBackground(Callable<T> call) {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		return task;
	}

	/**
	 * Takes the adapter's device for the address and sets its name and a MISC major class on its
	 * shadow, so the link and the discovery receiver read those values.
	 */
	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.MISC));
		return device;
	}

	/** Connects the GPS device and returns the feeder of the socket's input stream. */
	PipedOutputStream connectGps() {
		// Turns the adapter on through its shadow, skipping the user prompt that setEnabled can
		// raise.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		device(ADDRESS, "GPS");
		// A first connect returns 0; the socket it opened is then read back by reflection from the
		// link's socket field.
		assertEquals(0, activity.bluetoothLink.connect(ADDRESS));
		BluetoothSocket socket = ReflectionHelpers.getField(activity.bluetoothLink, "socket");
		// Kept in the field as well, so the @After hook closes it even when an assertion later in
		// the test fails.
		feeder = shadowOf(socket).getInputStreamFeeder();
		return feeder;
	}

	/**
	 * Position of the first engine entry equal to the string, or -1; tests compare positions to
	 * check ordering.
	 */
	int indexOf(String entry) {
		return NavEngine.received().indexOf(entry);
	}

	@Test
	public void gpsLinesReachTheEngineUntilDisconnect() throws Exception {
		launch();
		BluetoothLink link = activity.bluetoothLink;
		assertEquals(-1, link.connect("not an address"));
		PipedOutputStream device = connectGps();
		// Connecting reports state 2 and the device's name and address under code 1029.
		assertTrue(engineReceives("1029 BluetoothDeviceState 2"));
		assertTrue(engineReceives("1029 BluetoothDeviceAddress GPS | " + ADDRESS));
		// A second connect to the address already connected returns 5, not 0.
		assertEquals(5, link.connect(ADDRESS));

		// Two sentences in one write: the reader has to split them at CRLF and pass each on as an
		// nmea entry, GGA before RMC.
		device.write("$GPGGA,1\r\n$GPRMC,2\r\n".getBytes());
		device.flush();
		assertTrue(engineReceives("nmea $GPRMC,2"));
		assertTrue(indexOf("nmea $GPGGA,1") >= 0 && indexOf("nmea $GPGGA,1") < indexOf("nmea $GPRMC,2"));

		BluetoothSocket socket = ReflectionHelpers.getField(link, "socket");
		NmeaReaderThread reader = link.readerThread;
		// disconnect runs on its own thread because it can stay blocked until the reader's pending
		// read returns.
		Thread disconnect = new Thread(link::disconnect);
		disconnect.start();
		// The reader leaves its loop once its current read returns: the device sends on meanwhile.
		for (int i = 0; i < 50 && disconnect.isAlive(); i++) {
			try {
				device.write("$GPGSA,3\r\n".getBytes());
				device.flush();
			} catch (IOException readerClosed) {
			}
			// Up to 50 rounds of a 100 ms join, about 5 s, before the assertion below fails the
			// test.
			disconnect.join(100);
		}
		assertFalse(disconnect.isAlive());
		reader.join(1000);
		assertFalse(reader.isAlive());
		assertFalse(socket.isConnected());
		assertTrue(engineReceives("1029 BluetoothDeviceState 0"));
		// A GSA sentence that got through is reported before state 0.
		assertTrue(indexOf("nmea $GPGSA,3") < indexOf("1029 BluetoothDeviceState 0"));
	}

	@Test
	public void silentLinkTellsTheEngineTheDeviceIsGone() throws Exception {
		launch();
		PipedOutputStream device = connectGps();
		// The device writes a line and its side ends: the reads that follow fail.
		Thread sender = new Thread(() -> {
			try {
				device.write("$GPGGA,1\r\n".getBytes());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		sender.start();
		// join waits only for the write; once this thread has ended, reads on the PipedInputStream
		// fail after its buffer is drained.
		sender.join();
		// The reader reports state 0 first and then the disconnected message, as the next check
		// requires.
		assertTrue(engineReceives("1029 deviceDisconnectedMessage "));
		assertTrue(indexOf("1029 BluetoothDeviceState 0") < indexOf("1029 deviceDisconnectedMessage "));
		assertTrue(indexOf("nmea $GPGGA,1") >= 0);
		// The test also pins exactly ten entries that are "nmea " with nothing after it.
		assertEquals(10, NavEngine.received().stream().filter("nmea "::equals).count());
		assertFalse(activity.bluetoothLink.readerThread.isAlive());
		// The ended link's socket is kept so the check after the reconnect can show that it is no
		// longer connected.
		BluetoothSocket silent = ReflectionHelpers.getField(activity.bluetoothLink, "socket");
		connectGps();
		assertFalse("the silent socket is left open", silent.isConnected());
	}

	@Test
	public void enableWaitsForTheUserAndTheAdapter() throws Exception {
		launch();
		BluetoothLink link = activity.bluetoothLink;
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		// With the adapter on, setEnabled(0) turns it off and returns true.
		assertTrue(inBackground(() -> link.setEnabled(0)).get(5, TimeUnit.SECONDS));
		assertEquals(BluetoothAdapter.STATE_OFF, BluetoothAdapter.getDefaultAdapter().getState());
		// In a velo build, setEnabled(1) turns the adapter on without any answer from the user, as
		// the next check shows.
		assertTrue(activity.isVeloBuild);
		assertTrue(inBackground(() -> link.setEnabled(1)).get(5, TimeUnit.SECONDS));
		assertEquals(BluetoothAdapter.STATE_ON, BluetoothAdapter.getDefaultAdapter().getState());

		// Outside the velo build, turning on goes through the system enable request, which the
		// test answers in the user's place.
		activity.isVeloBuild = false;
		ShadowActivity screen = shadowOf(activity);
		adapter.setState(BluetoothAdapter.STATE_OFF);
		FutureTask<Boolean> refused = inBackground(() -> link.setEnabled(1));
		Intent request = awaitEnableRequest(screen);
		// A refusal still makes setEnabled return true and leaves the adapter off.
		screen.receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(refused.get(5, TimeUnit.SECONDS));
		assertEquals(BluetoothAdapter.STATE_OFF, BluetoothAdapter.getDefaultAdapter().getState());

		FutureTask<Boolean> accepted = inBackground(() -> link.setEnabled(1));
		request = awaitEnableRequest(screen);
		screen.receiveResult(request, Activity.RESULT_OK, null);
		// After the user accepts, setEnabled keeps waiting for the adapter to reach STATE_ON; 500
		// ms shows that it has not returned early.
		Thread.sleep(500);
		assertFalse("returned before the adapter was on", accepted.isDone());
		adapter.setState(BluetoothAdapter.STATE_ON);
		assertTrue(accepted.get(2, TimeUnit.SECONDS));
	}

	/**
	 * Polls up to 250 times at 20 ms, about 5 s, for a started request, checks its request code
	 * 300 and the enable action, and returns its intent for receiveResult.
	 */
	static Intent awaitEnableRequest(ShadowActivity screen) throws InterruptedException {
		for (int i = 0; i < 250 && screen.peekNextStartedActivityForResult() == null; i++) {
			Thread.sleep(20);
		}
		ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
		assertEquals(300, started.requestCode);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
		return started.intent;
	}

	@Test
	public void discoveryListsEachDeviceOnceAndCloseUnregisters() throws Exception {
		launch();
		BluetoothLink link = activity.bluetoothLink;
		// startDiscovery blocks, so it runs in the background; the loop waits until its
		// ACTION_FOUND receiver is registered before anything is broadcast.
		FutureTask<Boolean> discovery = inBackground(link::startDiscovery);
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		for (int i = 0; i < 250 && !shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(found); i++) {
			Thread.sleep(20);
		}
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice first = device(ADDRESS, "GPS");
		// The first device is broadcast twice, yet the list must hold it once, each entry written
		// as name|address;.
		for (BluetoothDevice device : List.of(first, first, device("00:11:22:33:44:66", "Logger"))) {
			activity.sendBroadcast(new Intent(found).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		idle();
		assertEquals("GPS|" + ADDRESS + ";Logger|00:11:22:33:44:66;", link.getFoundDevices());
		// The scan lasts about 15 s, so startDiscovery is still running here; get allows it 20 s.
		assertFalse("startDiscovery returned before its 15 s", discovery.isDone());
		assertTrue(discovery.get(20, TimeUnit.SECONDS));

		// Called while the adapter still discovers, it cancels the scan and clears the list.
		assertTrue(inBackground(link::startDiscovery).get(2, TimeUnit.SECONDS));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals("", link.getFoundDevices());

		// A rescan puts its receiver in place of the earlier one; an interrupt ends its wait.
		FutureTask<Boolean> rescan = new FutureTask<>(link::startDiscovery);
		startAndAwaitWait(rescan).interrupt();
		assertTrue(rescan.get(2, TimeUnit.SECONDS));
		// After three scans only one ACTION_FOUND receiver remains registered.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(found).size());

		// The engine closes the link, and the app's end closes it again.
		link.close();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(found));
		// Destroying the app closes the link a second time; the nav thread is then given up to 2 s
		// to end.
		app.pause().stop().destroy();
		activity.navThread.join(2000);
	}
}
