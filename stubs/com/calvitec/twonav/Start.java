/*
 * The start: runs the app under Robolectric, which stands in for the Android device. It launches
 * TwoNav through onCreate and onResume, plays the device's part (the map view's surface comes up,
 * a finger taps the view), lets the engine stand-in's loop run and draw, and prints what the
 * engine received. Run by the README's start command.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.calvitec.twonav.engine.NavEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Start {

	@Test
	public void run() throws Exception {
		NavEngine.clear();
		ActivityController<TwoNav> app = Robolectric.buildActivity(TwoNav.class).setup();
		TwoNav activity = app.get();
		SurfaceView view = TwoNav.appConfig.autoStart ? TwoNav.glView : TwoNav.softwareView;
		System.out.println("started: " + activity.getClass().getSimpleName() + ", view in use: "
				+ view.getClass().getSimpleName() + ", on screen: " + (view.getParent() != null));

		// The device: the view's surface comes up at 480x800.
		android.view.SurfaceHolder.Callback surface = (android.view.SurfaceHolder.Callback) view;
		surface.surfaceCreated(view.getHolder());
		surface.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 480, 800);
		for (int i = 0; i < 100 && NavEngine.framesPainted() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("frames painted by the engine: " + NavEngine.framesPainted());

		// The device: a finger taps the view at (120, 240).
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 240, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 120, 240, 0));

		app.pause().stop().destroy();
		activity.navThread.join(2000);
		System.out.println("the engine received:");
		for (String entry : NavEngine.received()) {
			System.out.println("  " + entry);
		}
		assertTrue("no frame was painted", NavEngine.framesPainted() > 0);
		assertTrue("the tap did not reach the engine", NavEngine.received().indexOf("513 120 240") >= 0
				&& NavEngine.received().indexOf("513 120 240") < NavEngine.received().indexOf("514 120 240"));
	}
}
