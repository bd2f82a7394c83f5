/*
 * Checks how the activity's Wi-Fi scanner reports to the engine. A scan call registers receivers
 * for scan results and for supplicant state changes, and the networks found are sent as a single
 * 1029 WifiNetworksReceived entry. Each supplicant state change is sent as a 1029 WifiNetworkState
 * code. Results are set on the shadow WifiManager and broadcasts go out through the activity
 * before idle() drains the looper.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.calvitec.twonav.engine.NavEngine;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Wi-Fi: the engine's scan call, its networks sent once, supplicant state codes and the authentication error. */
public class WifiTest extends TwoNavRun {
	static final Intent SCAN_DONE = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	static final Intent STATE_CHANGED = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

	/**
	 * Only the BSSID is set, and the expected message is built from each ScanResult's toString, so
	 * test and code format the networks the same way.
	 */
	static ScanResult network(String bssid) {
		ScanResult network = new ScanResult();
		network.BSSID = bssid;
		return network;
	}

	/**
	 * Keeps only the engine entries that start with the prefix, so one message kind can be counted
	 * among all the others.
	 */
	static java.util.List<String> engineEntries(String prefix) {
		return NavEngine.received().stream().filter(entry -> entry.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	public void aScanSendsEachNetworkOnceAndItsReceiverUnregistersItself() throws Exception {
		launch();
		ScanResult home = network("00:11:22:33:44:55");
		ScanResult cafe = network("66:77:88:99:aa:bb");
		// Results are set before the scan call, so they are already there when the scanner reads
		// them.
		shadowOf(activity.wifiScanner.wifiManager).setScanResults(Arrays.asList(home, cafe));
		callJni(activity, "JNI_WifiScanCallBack");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(SCAN_DONE)
				.contains(activity.wifiScanner.scanReceiver));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(STATE_CHANGED)
				.contains(activity.wifiScanner.stateReceiver));

		// Each network string ends with a semicolon, the last one included.
		assertTrue(engineReceives("1029 WifiNetworksReceived " + home + ";" + cafe + ";"));
		activity.sendBroadcast(SCAN_DONE);
		idle();
		// The later SCAN_DONE broadcast adds no second entry, and the scan receiver has been
		// removed.
		assertEquals(1, engineEntries("1029 WifiNetworksReceived").size());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(SCAN_DONE).isEmpty());
	}

	@Test
	public void stateChangesSendTheirCodeOnceAndAnAuthenticationErrorAdds13() throws Exception {
		launch();
		// Three scan calls in a row must still leave state changes reported once each, not once
		// per scan.
		for (int scan = 0; scan < 3; scan++) {
			callJni(activity, "JNI_WifiScanCallBack");
			idle();
		}
		activity.sendBroadcast(new Intent(STATE_CHANGED).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
		// This broadcast yields two entries: its own state code, and a separate 13 for the
		// authentication error.
		activity.sendBroadcast(new Intent(STATE_CHANGED).putExtra(WifiManager.EXTRA_NEW_STATE,
				(Parcelable) SupplicantState.FOUR_WAY_HANDSHAKE).putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		idle();
		assertEquals(Arrays.asList("1029 WifiNetworkState 3", "1029 WifiNetworkState 6", "1029 WifiNetworkState 13"),
				engineEntries("1029 WifiNetworkState"));
	}
}
