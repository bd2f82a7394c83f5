/*
 * Feeds C2DMReceiver.onHandleIntent the registration, unregistration, message and error intents
 * built by registration and message, then checks the engine log, notifications, MediaPlayer
 * shadows and broadcasts. The shadow of every MediaPlayer created is collected in players in
 * creation order. Each player reports a 500 ms duration for any source, so playback can run to its
 * end. pushEnabled is switched off in one test and restored after each.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.calvitec.twonav.engine.NavEngine;
import com.google.android.c2dm.C2DMBaseReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push: registration to command 3219, unregistration to 3220, a message's notification and sound, an error's broadcast. */
public class PushTest extends TwoNavRun {
	C2DMReceiver receiver;
	/**
	 * Copy-on-write because players are added from the thread that creates them, here the handler
	 * thread, while the test thread reads the list.
	 */
	final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void createReceiver() {
		NavEngine.clear();
		receiver = Robolectric.buildService(C2DMReceiver.class).create().get();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void enablePush() {
		TwoNav.pushEnabled = true;
	}

	static Intent registration(String key, String value) {
		return new Intent(C2DMBaseReceiver.REGISTRATION_ACTION).putExtra(key, value);
	}

	static Intent message(String text, String sound) {
		return new Intent(C2DMBaseReceiver.RECEIVE_ACTION).putExtra("message", text).putExtra("payload", "poi:41.39,2.17")
				.putExtra("sound", sound);
	}

	@Test
	public void aRegistrationSendsCommand3219WhilePushIsEnabledAndAnUnregistration3220() throws Exception {
		receiver.onHandleIntent(registration("registration_id", "device-42"));
		// engineReceives keeps idling the main looper until the entry shows up, so the command may
		// arrive asynchronously.
		assertTrue(engineReceives("command 3219 device-42"));

		// With push off, the device-43 registration must not send 3219, yet the later
		// unregistration sends 3220 carrying device-43, the last id received.
		TwoNav.pushEnabled = false;
		receiver.onHandleIntent(registration("registration_id", "device-43"));
		receiver.onHandleIntent(registration("unregistered", "true"));
		assertTrue(engineReceives("command 3220 device-43"));
		assertFalse(NavEngine.received().contains("command 3219 device-43"));
	}

	@Test
	public void aMessageShowsANumberedNotificationOpeningTwoNavAndPlaysItsSound() throws Exception {
		// onHandleIntent runs on its own thread so the test can watch the player while that call
		// is still running.
		Thread handler = new Thread(() -> receiver.onHandleIntent(message("Road closed", "beep.ogg")));
		handler.start();
		// Polls at most 500 times every 10 ms until the first player exists and is really playing.
		for (int i = 0; i < 500 && (players.isEmpty() || !players.get(0).isReallyPlaying()); i++) {
			Thread.sleep(10);
		}
		assertTrue("the sound is not playing", players.get(0).isReallyPlaying());
		assertEquals(AudioManager.STREAM_NOTIFICATION, players.get(0).getTheAudioStreamType());
		// Once the handler thread ends, the first player must be in END, that is, released.
		handler.join(3000);
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		// A message whose sound is missing.ogg still creates a second player, but leaves it with
		// no data source.
		receiver.onHandleIntent(message("Road open", "missing.ogg"));
		assertNull(players.get(1).getDataSource());
		NotificationManager manager = (NotificationManager) receiver.getSystemService(Context.NOTIFICATION_SERVICE);
		// After two messages only one notification is shown, under id 2 and with number 2.
		Notification shown = shadowOf(manager).getNotification(2);
		assertEquals(1, shadowOf(manager).size());
		assertEquals(2, shown.number);
		assertEquals("TwoNav Trial", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Road open", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The tap intent targets TwoNav and carries the message text and the payload.
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(TwoNav.class.getName(), opens.getComponent().getClassName());
		assertEquals("Road open", opens.getStringExtra("message"));
		assertEquals("poi:41.39,2.17", opens.getStringExtra("payload"));
	}

	@Test
	public void aRegistrationErrorSendsTheUpdateBroadcast() {
		receiver.onHandleIntent(registration("error", "SERVICE_NOT_AVAILABLE"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the most recent broadcast is checked.
		assertEquals("com.google.ctp.UPDATE_UI", sent.get(sent.size() - 1).getAction());
	}
}
