/*
 * Checks MusicPlayService under Robolectric through the broadcasts it takes (PLAY, PAUSE, STOP,
 * SEEKTO, PLAY_STOP_SERVICE) and those it sends back, which a receiver registered in setUp
 * collects in received. ShadowMediaPlayer serves a 10-second local file that prepares at once and
 * a 100-second stream that takes 500 ms to prepare. The service's own player is read by reflection
 * to check its state and position. Playback time moves only when a test idles the main looper for
 * a duration, and scheduled buffering and error events fire then too.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

	private static final String ACTION = "com.solvito.WNKyijian.tiku.action.";
	private static final String LOCAL = "/sdcard/lesson.mp3";
	private static final String NETWORK = "http://127.0.0.1/lesson.mp3";
	private static final String SECURE = "https://127.0.0.1/lesson.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Duration 10000 ms, no preparation delay.
	 */
	private final ShadowMediaPlayer.MediaInfo local = new ShadowMediaPlayer.MediaInfo(10000, 0);
	/**
	 * Duration 100000 ms, 500 ms preparation delay, which is why network tests idle 500 ms before
	 * expecting playback.
	 */
	private final ShadowMediaPlayer.MediaInfo network = new ShadowMediaPlayer.MediaInfo(100000, 500);
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void setUp() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), local);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NETWORK), network);
		// The https path shares the network info, so it too prepares asynchronously.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), network);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAY_STATE", "PLAY_UPDATE_PROGRESS", "CURRENT_MUSIC_CHANGED" }) {
			filter.addAction(ACTION + action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		controller = Robolectric.buildService(MusicPlayService.class).create();
		player = ReflectionHelpers.getField(controller.get(), "player");
	}

	private void send(String action, Intent extras) {
		// setPackage keeps the broadcast inside the app, which the not-exported receiver requires.
		// idle then runs every receiver.
		app.sendBroadcast(extras.setAction(ACTION + action).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String path) {
		send("PLAY", new Intent().putExtra("newmediapath", path));
	}

	private void seek(int millis) {
		send("SEEKTO", new Intent().putExtra("currentProgress", millis));
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received) {
			// Keeps the latest match, or null when none arrived.
			found = (ACTION + action).equals(intent.getAction()) ? intent : found;
		}
		return found;
	}

	/** The shadow player has no buffering of its own: this hands a percent to the player's listener. */
	private static ShadowMediaPlayer.MediaEvent buffered(int percent) {
		// Fetches the listener the service set from MediaPlayer's private field and calls it, as a
		// real buffering update would.
		return (mp, shadow) -> ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(mp,
				"mOnBufferingUpdateListener").onBufferingUpdate(mp, percent);
	}

	private ShadowMediaPlayer shadowPlayer() {
		return Shadow.extract(player);
	}

	@Test
	public void localPathPlaysAndReportsProgressEachSecond() throws Exception {
		play(LOCAL);
		assertTrue(player.isPlaying());
		// Progress is reported off the fake clock, so this waits real time, up to three seconds,
		// draining the looper every 10 ms.
		for (int i = 0; i < 300 && last("PLAY_UPDATE_PROGRESS") == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(last("PLAY_UPDATE_PROGRESS").hasExtra("currentProgress"));
	}

	@Test
	public void networkPathIsPreparedAsynchronouslyAndReportsBuffering() {
		// Fires after 1000 ms of playback, so 40 reaches the service only in the second idle.
		network.scheduleEventAtOffset(1000, buffered(40));
		play(NETWORK);
		assertFalse(player.isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		// Playing after preparation is expected to report playState 1 together with the stream's
		// duration.
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(100000, last("PLAY_STATE").getIntExtra("playduration", 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));

		play(SECURE);
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
	}

	@Test
	public void playFromAnalysisStartsAtTheStartMark() {
		// fromanaly with a start mark is expected to start at 3000 ms and leave the duration out
		// of PLAY_STATE.
		send("PLAY", new Intent().putExtra("newmediapath", LOCAL).putExtra("fromanaly", true)
				.putExtra("playduration", 5000).putExtra("playstartmills", 3000));
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getCurrentPosition());
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void pauseResumesWhereItWasAndStopStops() {
		play(LOCAL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		send("PAUSE", new Intent());
		assertFalse(player.isPlaying());
		// newmedia false resumes the current media instead of loading a new one, so the position
		// stays at 2000.
		send("PLAY", new Intent().putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(2000, player.getCurrentPosition());
		send("STOP", new Intent());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowPlayer().getState());
	}

	@Test
	public void seekStaysInsideTheBufferedPartOfANetworkPath() {
		// 40 percent of 100000 ms allows seeks up to 40000. The 50000 seek is refused, leaving the
		// position at 100 ms (600 ms idled minus 500 ms preparing), while 30000 is accepted.
		network.scheduleEventAtOffset(100, buffered(40));
		play(NETWORK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		seek(50000);
		assertEquals(100, player.getCurrentPosition());
		seek(30000);
		assertEquals(30000, player.getCurrentPosition());

		send("PAUSE", new Intent());
		// A seek while paused is expected to restart playback.
		seek(20000);
		assertTrue(player.isPlaying());
		assertEquals(20000, player.getCurrentPosition());
	}

	@Test
	public void seekGoesAnywhereInALocalPath() {
		play(LOCAL);
		// A local file has no buffered limit, so any point within its 10000 ms is accepted.
		seek(9000);
		assertEquals(9000, player.getCurrentPosition());
	}

	@Test
	public void endOfMediaAndPlayerErrorReportPlayState4() {
		play(LOCAL);
		// Idling the full 10000 ms reaches the end of the media.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));

		// Cleared so the next check sees only what the error produces.
		received.clear();
		network.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		play(NETWORK);
		// 2000 ms covers the 500 ms preparation and the error at 1000 ms of playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void stopServiceEndsTheWorkerAndFreesThePlayer() throws Exception {
		play(LOCAL);
		send("PLAY_STOP_SERVICE", new Intent());
		// The service is expected to have called stopSelf.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());

		controller.destroy();
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		// Bounded wait: if the worker never ends, the next assert fails instead of the test
		// hanging.
		worker.join(3000);
		assertFalse(worker.isAlive());
		assertEquals(ShadowMediaPlayer.State.END, shadowPlayer().getState());
	}
}
