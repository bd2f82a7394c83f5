/*
 * Drives the Facebook login and share paths that the engine starts through its JNI callbacks,
 * using the library's Session with a device account filled by signIn. Login tests check the
 * started TwoNavFacebook activity, the |-joined profile entry the engine receives, and that the
 * activity finishes. Share tests run the blocking share call on a daemon thread, answer the feed
 * dialog and read the toast that follows. The @After hook clears the active session and the device
 * account, both set through static calls, so no test sees the state of another.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.calvitec.twonav.engine.NavEngine;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Facebook: login through TwoNavFacebook, feed share and native share results. */
public class FacebookTest extends TwoNavRun {

	@After
	public void resetFacebook() {
		Session.setActiveSession(null);
		Session.signOutDeviceAccount();
	}

	/**
	 * The engine entry joins name, link, username, email, id, first and last name with |; with
	 * withEmail false the email key is absent.
	 */
	static void signIn(boolean withEmail) {
		Map<String, Object> profile = new HashMap<>();
		profile.put("name", "Ann Smith");
		profile.put("link", "https://fb.example/ann");
		profile.put("username", "ann");
		if (withEmail) {
			profile.put("email", "ann@example.com");
		}
		profile.put("id", "42");
		profile.put("first_name", "Ann");
		profile.put("last_name", "Smith");
		Session.signInDeviceAccount(profile);
	}

	/** The engine's login call: checks the started intent and runs the activity it names. */
	ActivityController<TwoNavFacebook> engineLogin() throws Exception {
		callJni(activity, "JNI_FacebookLoginCallBack");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TwoNavFacebook.class.getName(), started.getComponent().getClassName());
		// setup drives the activity through create and resume, so the login outcome is already in
		// place when the controller is returned.
		return Robolectric.buildActivity(TwoNavFacebook.class, started).setup();
	}

	@Test
	public void loginWithoutAccountFailsAndFinishes() throws Exception {
		launch();
		Session.signOutDeviceAccount();
		TwoNavFacebook login = engineLogin().get();
		// With no device account the session closes as CLOSED_LOGIN_FAILED, and the activity still
		// finishes.
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginSendsProfileToEngineAndFinishes() throws Exception {
		launch();
		signIn(true);
		TwoNavFacebook login = engineLogin().get();
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(NavEngine.received().contains("facebook Ann Smith|https://fb.example/ann|ann|ann@example.com|42|Ann|Smith"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void sessionIsSavedAndRestoredAcrossRecreation() throws Exception {
		launch();
		signIn(true);
		ActivityController<TwoNavFacebook> login = engineLogin();
		Bundle saved = new Bundle();
		// The saved bundle alone is enough to restore an opened session.
		login.saveInstanceState(saved);
		assertEquals(SessionState.OPENED, Session.restoreSession(activity, null, null, saved).getState());

		NavEngine.clear();
		TwoNavFacebook first = login.get();
		// Recreating gives a new instance that finishes again, while the profile reaches the
		// engine only once after the clear.
		login.recreate();
		assertNotSame(first, login.get());
		assertTrue(login.get().isFinishing());
		assertEquals(1, NavEngine.received().stream().filter(entry -> entry.startsWith("facebook Ann Smith|")).count());

		NavEngine.clear();
		// With no active session, setup(saved) has to rebuild the session from the bundle, and the
		// restored instance becomes TwoNav.facebookActivity.
		Session.setActiveSession(null);
		TwoNavFacebook restored = Robolectric.buildActivity(TwoNavFacebook.class, login.getIntent()).setup(saved).get();
		assertSame(restored, TwoNav.facebookActivity);
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(NavEngine.received().stream().anyMatch(entry -> entry.startsWith("facebook Ann Smith|")));
		assertTrue(restored.isFinishing());
	}

	@Test
	public void profileWithoutEmailSendsNothingAndFinishes() throws Exception {
		launch();
		signIn(false);
		TwoNavFacebook login = engineLogin().get();
		// A profile without email sends no facebook entry at all.
		assertTrue(NavEngine.received().stream().noneMatch(entry -> entry.startsWith("facebook ")));
		assertTrue(login.isFinishing());
	}

	/** The engine's share call, on a thread of its own as the engine makes it; it blocks until the dialog closes. */
	Thread engineShare() {
		Thread engine = new Thread(() -> {
			try {
				callJni(activity, "JNI_FacebookShareCallBack", "Trip", "Caption", "Description", "https://fb.example/trip",
						"https://fb.example/trip.png");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread, so a share call that never returns does not keep the JVM running.
		engine.setDaemon(true);
		engine.start();
		return engine;
	}

	/** Idles the UI thread until the engine's share call shows a new feed dialog. */
	void awaitFeedDialog(Object previous) throws InterruptedException {
		// Waits about 5 s at most for webDialog to be an object other than previous and showing;
		// passing the last dialog tells a new share apart from the one before.
		for (int i = 0; i < 250 && (activity.webDialog == previous || !activity.webDialog.isShowing()); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue("no feed dialog", activity.webDialog != previous && activity.webDialog.isShowing());
	}

	/**
	 * Resets toasts, performs the user's answer and idles so the dialog's callback runs, then
	 * gives the engine thread 2 s to return; the latest toast text, or null when none was shown,
	 * is the outcome.
	 */
	String finishShare(Thread engine, Runnable userAction) throws InterruptedException {
		ShadowToast.reset();
		userAction.run();
		idle();
		engine.join(2000);
		assertFalse("the share call still waits", engine.isAlive());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void feedShareShowsDialogWaitsAndReportsPost() throws Exception {
		launch();
		signIn(true);
		Thread engine = engineShare();
		awaitFeedDialog(null);
		assertEquals("Trip", activity.shareParams.getString("name"));
		assertEquals("https://fb.example/trip.png", activity.shareParams.getString("picture"));
		// 100 ms after the dialog shows, the share call is still blocked.
		Thread.sleep(100);
		assertTrue("the share call must wait for the dialog", engine.isAlive());
		Bundle posted = new Bundle();
		posted.putString("post_id", "42_1");
		// A result carrying post_id counts as published.
		assertEquals("Message published", finishShare(engine, () -> activity.webDialog.complete(posted, null)));
	}

	@Test
	public void feedShareReportsCancelCloseAndError() throws Exception {
		launch();
		signIn(true);
		Thread engine = engineShare();
		awaitFeedDialog(null);
		// A result without post_id counts as cancelled, just as a cancel of the dialog does.
		assertEquals("Publish cancelled", finishShare(engine, () -> activity.webDialog.complete(new Bundle(), null)));

		engine = engineShare();
		awaitFeedDialog(activity.webDialog);
		assertEquals("Publish cancelled", finishShare(engine, () -> activity.webDialog.cancel()));

		engine = engineShare();
		awaitFeedDialog(activity.webDialog);
		assertEquals("Error posting story",
				finishShare(engine, () -> activity.webDialog.complete(new Bundle(), new FacebookException("x"))));

		// Without a device account, no dialog opens and no toast appears, yet the share call still
		// returns.
		Session.signOutDeviceAccount();
		Object last = activity.webDialog;
		assertEquals(null, finishShare(engineShare(), () -> { }));
		assertSame("no login, no dialog", last, activity.webDialog);
	}

	@Test
	public void nativeShareResultsReachToasts() throws Exception {
		launch();
		// Rows of done flag, completion gesture and expected toast: the "post" gesture publishes,
		// no gesture cancels, and an incomplete result is an error.
		Object[][] results = { { true, "post", "Message published" }, { true, null, "Publish cancelled" },
				{ false, null, "An error occurred" } };
		for (Object[] result : results) {
			Intent data = new Intent();
			data.putExtra("com.facebook.platform.extra.DID_COMPLETE", (boolean) result[0]);
			data.putExtra("com.facebook.platform.extra.COMPLETION_GESTURE", (String) result[1]);
			ShadowToast.reset();
			// Each result goes straight to onActivityResult under request code 64207.
			callJni(activity, "onActivityResult", 64207, TwoNav.RESULT_OK, data);
			assertEquals(result[2], ShadowToast.getTextOfLatestToast());
		}
	}
}
