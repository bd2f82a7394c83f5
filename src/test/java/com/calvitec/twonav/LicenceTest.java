/*
 * Checks how the activity reports the licence outcome to the engine as 604 entries in the log that
 * NavEngine records. licenceMessages filters that log and fails at once on any 604 entry whose two
 * numbers do not sum to 975. Each test counts those entries and reads the licenseCheckPending and
 * billingCheckPending flags. The second test sets both flags by hand before each callback call.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.m;
import com.calvitec.twonav.engine.NavEngine;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Licence check: the refusal at start, the error and undecided answers, no pending check. */
public class LicenceTest extends TwoNavRun {

	/** The 604 entries the engine received, each checked to add up to 975. */
	static List<String> licenceMessages() {
		List<String> found = new ArrayList<>();
		for (String entry : NavEngine.received()) {
			String[] parts = entry.split(" ");
			if (parts[0].equals("604")) {
				// The whole entry is the assertion message, so a failure shows the offending line.
				assertEquals(entry, 975, Integer.parseInt(parts[1]) + Integer.parseInt(parts[2]));
				found.add(entry);
			}
		}
		return found;
	}

	@Test
	public void refusalAtStartPostsSplit975AndEndsTheChecks() {
		launch();
		assertEquals(1, licenceMessages().size());
		assertFalse(activity.licenseCheckPending);
		assertFalse(activity.billingCheckPending);
	}

	@Test
	public void errorAndUndecidedPost604OnlyWhileBillingIsPending() {
		launch();
		MyLicenseCheckerCallback callback = new MyLicenseCheckerCallback(activity, activity);
		new LicenseChecker(activity).checkAccess(callback);
		// With neither flag set, a and c must post nothing, so the count stays at the single entry
		// from launch.
		callback.a(m.NOT_MARKET_MANAGED);
		callback.c();
		assertEquals("no check pending, nothing posted", 1, licenceMessages().size());

		// Both flags are set again before each call because each posting clears them.
		activity.billingCheckPending = true;
		activity.licenseCheckPending = true;
		callback.a(m.CHECK_IN_PROGRESS);
		assertEquals(2, licenceMessages().size());
		assertFalse(activity.licenseCheckPending);
		assertFalse(activity.billingCheckPending);

		activity.billingCheckPending = true;
		activity.licenseCheckPending = true;
		callback.c();
		assertEquals(3, licenceMessages().size());
		assertFalse(activity.licenseCheckPending);
		assertFalse(activity.billingCheckPending);
	}
}
