/*
 * Sends battery and storage broadcasts to the launched activity and checks the receivers TwoNav
 * registers. The battery fields follow the intent extras, and each media broadcast makes the
 * engine receive the current storage state again.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;

import com.calvitec.twonav.engine.NavEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Battery and storage: BatteryReceiver and StorageReceiver as TwoNav registers them. */
public class BatteryStorageTest extends TwoNavRun {

	@Test
	public void batteryBroadcastsSetStatusAndLevel() {
		launch();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57));
		idle();
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, activity.batteryStatus);
		assertEquals(57, activity.batteryLevel);
		// A broadcast with neither extra sets both fields back to -1.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		idle();
		assertEquals(-1, activity.batteryStatus);
		assertEquals(-1, activity.batteryLevel);
	}

	@Test
	public void storageBroadcastsSendTheStateAgain() {
		launch();
		String[][] broadcasts = {{Intent.ACTION_MEDIA_UNMOUNTED, Environment.MEDIA_UNMOUNTED},
				{Intent.ACTION_MEDIA_MOUNTED, Environment.MEDIA_MOUNTED}, {Intent.ACTION_MEDIA_EJECT, Environment.MEDIA_EJECTING},
				{Intent.ACTION_MEDIA_REMOVED, Environment.MEDIA_REMOVED},
				{Intent.ACTION_MEDIA_BAD_REMOVAL, Environment.MEDIA_BAD_REMOVAL}};
		List<String> expected = new ArrayList<>();
		// Clears the messages sent during launch, so only the five broadcasts' messages are
		// compared.
		NavEngine.clear();
		for (String[] broadcast : broadcasts) {
			// The state is set before each broadcast because the receiver reads it from
			// Environment, not from the intent.
			ShadowEnvironment.setExternalStorageState(broadcast[1]);
			// The file URI is needed to match the filter's data scheme.
			activity.sendBroadcast(new Intent(broadcast[0], Uri.parse("file:///sdcard")));
			idle();
			expected.add("1029 ExternalStorageState " + broadcast[1]);
		}
		List<String> told = new ArrayList<>();
		for (String entry : NavEngine.received()) {
			// Other engine messages are filtered out before comparing.
			if (entry.startsWith("1029 ExternalStorageState")) {
				told.add(entry);
			}
		}
		assertEquals(expected, told);
	}
}
