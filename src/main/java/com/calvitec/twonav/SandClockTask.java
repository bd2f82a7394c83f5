/*
 * Runnable that syncs the sand clock view with TwoNav's flags: while it is shown, the image is
 * grayed when cancelable, then made visible and animated while busy, or hidden with its animation
 * stopped.
 */
package com.calvitec.twonav;

import android.view.View;

final class SandClockTask implements Runnable {
	final TwoNav twoNav;
	SandClockTask(TwoNav nav) {
		twoNav = nav;
	}
	public final void run() {
		if (twoNav.sandClockShown) {
			if (twoNav.sandClockCancelable)
				twoNav.sandClockView.setColorFilter(twoNav.grayFilter);
			else
				twoNav.sandClockView.setColorFilter(null);
			if (twoNav.sandClockBusy) {
				twoNav.sandClockView.setVisibility(View.VISIBLE);
				twoNav.sandClockView.bringToFront();
				twoNav.sandClockAnimation.start();
			} else {
				twoNav.sandClockView.setVisibility(View.INVISIBLE);
				twoNav.sandClockAnimation.stop();
			}
		}
	}
}
