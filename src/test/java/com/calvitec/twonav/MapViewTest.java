/*
 * Drives the software view (the one used when autoStart is false) and the GL view through surface
 * callbacks, engine redraw requests and synthetic touches, then checks what the engine recorded.
 * sent clears the engine log, runs a block and keeps only entries whose first token is in
 * VIEW_CODES, so expected lists hold just touch and surface messages. redraw stands in for the
 * engine's JNI_RedrawCallBack and drains the main looper so the posted paint runs. The
 * render-thread test also checks that the shared renderLock is left with one permit after exit.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calvitec.twonav.engine.NavEngine;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Map view: engine frames drawn into the software and GL views, touch, surface and rotation messages, Enter. */
public class MapViewTest extends TwoNavRun {
	/**
	 * Matched by exact string against the first space-separated token of each entry.
	 */
	private static final List<String> VIEW_CODES = Arrays.asList("513", "512", "514", "37380", "37381", "37382",
			"1026", "28", "1028");

	/**
	 * Tests that switch autoStart off get it back here, so the next test starts with the default
	 * configuration.
	 */
	@After
	public void restoreGlView() throws InterruptedException {
		destroyApp();
		TwoNav.appConfig.autoStart = true;
	}

	@Test
	public void softwareViewPaintsEngineFrame() throws Exception {
		TwoNav.appConfig.autoStart = false;
		launch();
		EngineSurfaceView view = TwoNav.softwareView;
		assertTrue(view.getParent() != null);
		redraw();
		// Before surfaceCreated a redraw must not reach the engine's painter, so framesPainted
		// stays 0.
		assertEquals("no surface yet, nothing painted", 0, NavEngine.framesPainted());
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 48, 80);
		redraw();
		// Reads the private pixels buffer by reflection; a 48 × 80 surface must hold 3840 values,
		// each NavEngine.FRAME_COLOUR.
		Field pixels = EngineSurfaceView.class.getDeclaredField("pixels");
		pixels.setAccessible(true);
		int[] frame = new int[48 * 80];
		Arrays.fill(frame, NavEngine.FRAME_COLOUR);
		assertArrayEquals(frame, (int[]) pixels.get(view));
		view.surfaceDestroyed(view.getHolder());
		// The count taken after surfaceDestroyed is the baseline that a further redraw must not
		// raise.
		int painted = NavEngine.framesPainted();
		redraw();
		assertEquals("a lost surface is not painted", painted, NavEngine.framesPainted());
	}

	@Test
	public void glViewPaintsEngineFrame() throws Exception {
		launch();
		GLRenderView view = TwoNav.glView;
		redraw();
		assertEquals("no surface yet, nothing painted", 0, NavEngine.framesPainted());
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 480, 800);
		redraw();
		assertTrue(NavEngine.framesPainted() > 0);
		view.surfaceDestroyed(view.getHolder());
		int painted = NavEngine.framesPainted();
		redraw();
		assertEquals("a lost surface is not painted", painted, NavEngine.framesPainted());
	}

	@Test
	public void softwareViewTouchAndSurfaceChanges() throws Exception {
		TwoNav.appConfig.autoStart = false;
		launch();
		touchAndResize(TwoNav.softwareView);
	}

	@Test
	public void glViewTouchSurfaceChangesAndEnter() throws Exception {
		launch();
		GLRenderView view = TwoNav.glView;
		touchAndResize(view);
		assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void renderThreadWaitsForASurfaceUntilAskedToExit() throws Exception {
		launch();
		RenderThread render = new RenderThread();
		render.surface = TwoNav.glView;
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		render.setUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
		render.start();
		// Polls every 20 ms, at most 250 times (5 s), and stops early if the thread dies; a dead
		// thread then fails the WAITING assertion.
		for (int i = 0; i < 250 && render.isAlive() && render.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(20);
		}
		assertEquals(Thread.State.WAITING, render.getState());
		// After requestExit returns, no uncaught failure may have been recorded and renderLock
		// must be back to one permit.
		render.requestExit();
		assertEquals(List.of(), failures);
		assertEquals(1, GLRenderView.renderLock.availablePermits());
	}

	private void touchAndResize(SurfaceView view) {
		// The move to 110.9 reports 110, so coordinates are cut to whole numbers. 0x100 puts
		// pointer index 1 in the action, so the second finger posts 37380, 37382 and 37381 with
		// its own coordinates while the first finger posts 513, 512 and 514. The final CANCEL
		// returns false and posts nothing.
		assertEquals(Arrays.asList("513 100 200", "512 110 210", "37380 300 400", "512 120 220", "37382 310 410",
				"37381 310 410", "514 120 220"), sent(() -> {
					assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200)));
					assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110.9f, 210)));
					assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 110, 210, 300, 400)));
					assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 220, 310, 410)));
					assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 0x100, 120, 220, 310, 410)));
					assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 120, 220)));
					assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 120, 220)));
				}));
		// A cancelled two-finger gesture leaves no roles behind: the next one starts the same way.
		assertEquals(Arrays.asList("513 100 200", "37380 300 400", "513 100 200", "37380 300 400"), sent(() -> {
			for (int gesture = 0; gesture < 2; gesture++) {
				view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
				view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 100, 200, 300, 400));
				// The cancel adds no entry, so each pass contributes exactly 513 and 37380.
				view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 100, 200, 300, 400));
			}
		}));
		SurfaceHolder.Callback surface = (SurfaceHolder.Callback) view;
		SurfaceHolder holder = view.getHolder();
		// Seven entries come from six callbacks, and the 28 entry, carrying 90, appears only after
		// the display is set to ROTATION_90.
		assertEquals(Arrays.asList("1028 0 0", "1026 1 0", "1028 0 0", "1028 0 0", "28 90 0", "1028 0 0", "1028 0 0"),
				sent(() -> {
					surface.surfaceCreated(holder);
					surface.surfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
					surface.surfaceChanged(holder, PixelFormat.RGB_565, 480, 500);
					surface.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
					shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
					surface.surfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
					surface.surfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
				}));
	}

	private static List<String> sent(Runnable device) {
		NavEngine.clear();
		device.run();
		return NavEngine.received().stream().filter(entry -> VIEW_CODES.contains(entry.split(" ")[0]))
				.collect(Collectors.toList());
	}

	/** A touch event with one pointer per (x, y) pair, pointer ids 0, 1, ... */
	private static MotionEvent touch(int action, float... xy) {
		// Values are read as x, y pairs; an odd trailing value is dropped by the integer division.
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta and button state, device, edge flags, source and flags are all 0, and both
		// precisions are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The engine asks for a redraw, and the UI thread runs it. */
	private void redraw() throws Exception {
		// idle is needed because the painting runs on the main looper, which Robolectric only
		// advances when told to.
		callJni(activity, "JNI_RedrawCallBack");
		idle();
	}
}
