/*
 * Plays video 101 through its preroll and a midroll, and counts the tracking calls that the local
 * ApiServer records in its calls list. Setup registers the media sources with AppRun, starts a
 * fresh server and launches PlayActivity before each test. The server is stopped afterwards. The
 * player view is looked up once and then polled through AppRun.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.widget.video.player.PlayerBase;
import standin.ApiServer;

/** Ads, in a class of its own: the app caches its tracking requests, which other playing would make first. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Same host and port as the ApiServer, so it matches the media and landing URLs the app is
	 * given.
	 */
	static final String BASE = "http://127.0.0.1:" + ApiServer.PORT;

	private ApiServer server;
	private ActivityController<PlayActivity> controller;
	private PlayActivity play;
	private PlayerBase player;

	@Before
	public void start() throws Exception {
		AppRun.media(1320000, 15000, BASE + "/media/101_hd1500.mp4", BASE + "/media/102_hd.mp4", BASE + "/media/103_hd.mp4");
		server = ApiServer.start(ApiServer.PORT);
		controller = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		play = controller.get();
		player = (PlayerBase) play.findViewById(R.id.player_base);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Counts recorded paths that start with "/track/<event>?ad=<ad>&"; the trailing & keeps ad1
	 * from also matching a path for ad10.
	 */
	private int tracks(String event, String ad) {
		int count = 0;
		// Walks an array taken once from the collection rather than the calls list itself.
		for (String call : server.calls.toArray(new String[0])) {
			if (call.startsWith("/track/" + event + "?ad=" + ad + "&")) {
				count++;
			}
		}
		return count;
	}

	private boolean tracked(String event, String ad) {
		return tracks(event, ad) > 0;
	}

	@Test
	public void prerollAndMidrollArePlayedTrackedAndOpenTheirPageOnAShake() throws Exception {
		AppRun.watchLatest(play, 101);
		AppRun.runUntil(() -> player.isPlaying());
		// Not the main stream: the preroll is what plays.
		assertFalse(player.isMainStream());
		// The HD button, off and on, during the ad starts the same ad again, which is no new impression.
		player.setHdEnabled(!player.isHdEnabled());
		AppRun.run(300);
		player.setHdEnabled(!player.isHdEnabled());
		AppRun.run(300);
		// Only one impression, even though the ad started twice more with the HD toggles.
		assertEquals(1, tracks("impression", "ad1"));
		SensorManager sensors = (SensorManager) play.getSystemService(Context.SENSOR_SERVICE);
		// Three accelerometer readings of 30 on the x axis make the shake that opens the ad's
		// landing page.
		for (int i = 0; i < 3; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {30, 0, 0}).build());
		}
		Intent web = shadowOf(play).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(BASE + "/landing/ad1", web.getStringExtra("url"));

		// 15500 ms of playback carries past the preroll onto the main stream.
		AppRun.skip(15500);
		assertTrue(player.isMainStream());
		AppRun.runUntil(() -> tracked("complete", "ad1"));
		for (String event : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
			assertTrue(event, tracked(event, "ad1"));
		}
		// The midroll has not started at this point.
		assertFalse(tracked("start", "ad2"));

		// Jumps to 1000 ms past 600000: from position 16000 it skips 585000 and lands at 601000,
		// beyond the midroll's point.
		AppRun.skip(600000 - player.getCurrentPosition() + 1000);
		assertFalse(player.isMainStream());
		AppRun.skip(15500);
		// Back on the main stream at or beyond 600000, so playback resumes after the midroll
		// rather than from the start.
		assertTrue(player.isMainStream() && player.getCurrentPosition() >= 600000);
		// Tracking calls arrive after playback has moved on, so the test waits for complete.
		AppRun.runUntil(() -> tracked("complete", "ad2"));
		assertTrue(tracked("complete", "ad2"));
	}
}
