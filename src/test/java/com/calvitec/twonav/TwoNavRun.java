package com.calvitec.twonav;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvitec.twonav.engine.NavEngine;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

/** Starts TwoNav as the app starts, and plays the engine's part in a test. */
@RunWith(RobolectricTestRunner.class)
public abstract class TwoNavRun {
	ActivityController<TwoNav> app;
	TwoNav activity;

	TwoNav launch() {
		NavEngine.clear();
		app = Robolectric.buildActivity(TwoNav.class).setup();
		activity = app.get();
		return activity;
	}

	@After
	public void destroyApp() throws InterruptedException {
		if (app != null && !activity.isDestroyed()) {
			app.pause().stop().destroy();
			activity.navThread.join(2000);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread until the engine has received entry, for at most 5 s. */
	static boolean engineReceives(String entry) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			idle();
			if (NavEngine.received().contains(entry)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Calls a method of target by name, private ones too, as the engine's native code does. */
	static Object callJni(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Starts the call on its own thread and returns once it waits, for at most 5 s. */
	static Thread startAndAwaitWait(FutureTask<Boolean> scan) throws InterruptedException {
		Thread scanner = new Thread(scan);
		scanner.start();
		for (int i = 0; i < 250 && scanner.getState() != Thread.State.TIMED_WAITING; i++) {
			Thread.sleep(20);
		}
		return scanner;
	}
}
