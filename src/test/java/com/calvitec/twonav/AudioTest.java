/*
 * Drives JNI_PlayMediaCallBack through callJni against Robolectric's media player shadow. Here the
 * shadow gives every source a 500 ms duration and reports each player it creates to a shared list.
 * The tests wait until AudioPlayer's worker has started a player and gone idle, then advance the
 * main looper to end playback. They check play order, volumes, queue filtering, skipping of
 * sources that fail, and that the worker ends on destroy.
 */
package com.calvitec.twonav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Audio: JNI_PlayMediaCallBack, AudioPlayer with its worker thread, SoundRequest. */
public class AudioTest extends TwoNavRun {
	static final String ASSET_SOUND = "/sdcard/assets/symbols/sounds/beep.wav";
	/**
	 * Players may be added from AudioPlayer's worker while the test thread reads the list.
	 */
	final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
	String soundFile;

	@Before
	public void device() throws Exception {
		// MediaInfo(500, 0): a 500 ms duration and no preparation delay, for every source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		launch();
		File sound = new File(activity.getCacheDir(), "sound.ogg");
		// The content is arbitrary, since the media info provider above answers for any source.
		Files.write(sound.toPath(), new byte[] {1, 2, 3});
		soundFile = sound.getPath();
	}

	Object play(String path, int volume) throws Exception {
		return callJni(activity, "JNI_PlayMediaCallBack", path, volume);
	}

	/** Waits until the worker has started the player at index and waits for its end, for at most 5 s. */
	ShadowMediaPlayer playing(int index) throws InterruptedException {
		// Polls every 20 ms, up to 250 times (5 s), until the player at index exists and is
		// started and the worker is parked in WAITING.
		for (int i = 0; i < 250 && (players.size() <= index || players.get(index).getState() != State.STARTED
				|| activity.audioPlayer.worker.getState() != Thread.State.WAITING); i++) {
			Thread.sleep(20);
		}
		assertEquals(State.STARTED, players.get(index).getState());
		return players.get(index);
	}

	static void playbackEnds() {
		// Advancing the main looper by the 500 ms duration lets the shadow complete the current
		// playback.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	@Test
	public void fileAndAssetSoundsPlayOneAfterAnother() throws Exception {
		assertEquals(true, play(soundFile, 50));
		play(ASSET_SOUND, 80);
		ShadowMediaPlayer first = playing(0);
		// Volume 50 on the 0 to 100 scale becomes 0.5 on the player, and the music stream is set
		// to half its maximum.
		assertEquals(0.5f, first.getLeftVolume(), 0);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// No player exists yet for the second request; it is created only after the first ends.
		assertEquals(1, players.size());
		playbackEnds();
		ShadowMediaPlayer second = playing(1);
		assertEquals(State.END, first.getState());
		assertEquals(0.8f, second.getLeftVolume(), 0);
	}

	@Test
	public void queueTakesNoSoundTwiceInARowAndClampsVolume() throws Exception {
		play(soundFile, 50);
		playing(0);
		// Trace: a request whose path equals the last queued one is dropped, 150 is clamped to
		// 100, and a dropped request still returns true, leaving the four entries below.
		play(ASSET_SOUND, 50);
		play(ASSET_SOUND, 60);
		play("/sdcard/b.wav", 50);
		play("/sdcard/b.wav", 60);
		play(ASSET_SOUND, 70);
		play("/sdcard/c.wav", 150);
		assertEquals(true, play("/sdcard/c.wav", 0));
		play("/sdcard/c.wav", -5);
		List<String> queued = new ArrayList<>();
		for (Object request : activity.audioPlayer.queue) {
			queued.add(((SoundRequest) request).path + " " + ((SoundRequest) request).volume);
		}
		assertEquals(List.of(ASSET_SOUND + " 50", "/sdcard/b.wav 50", ASSET_SOUND + " 70", "/sdcard/c.wav 100"), queued);
	}

	@Test
	public void aSoundThatCannotOpenIsSkipped() throws Exception {
		// Player 0, for the missing file, ends without playing, and the worker moves on to player
		// 1 at 0.7.
		play("/sdcard/missing.wav", 50);
		play(soundFile, 70);
		assertEquals(0.7f, playing(1).getLeftVolume(), 0);
		assertEquals(State.END, players.get(0).getState());
	}

	@Test
	public void destroyDuringPlaybackEndsTheWorker() throws Exception {
		play(soundFile, 50);
		playing(0);
		// Destroying the activity mid-playback must end the worker within 2 s.
		app.pause().stop().destroy();
		activity.audioPlayer.worker.join(2000);
		assertFalse(activity.audioPlayer.worker.isAlive());
	}
}
