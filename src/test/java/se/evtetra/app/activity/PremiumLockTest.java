/*
 * Another login on the same account, made outside the app, reports playback through the sync
 * endpoint, and the app's own playback must then stop with PremiumLockDialog. The app logs in
 * through ResumePositionTest.login, the other device's session token is pulled from the login
 * reply, and the sync reports video 201 for that token. Only then does the app play 102, and after
 * the preroll and 30 s the lock dialog has to appear with the player stopped.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.app.dialog.PremiumLockDialog;
import se.evtetra.widget.video.player.PlayerBase;
import standin.ApiServer;

/** While another device plays on the same account, playback here stops at the premium lock. */
@RunWith(RobolectricTestRunner.class)
public class PremiumLockTest {

	/**
	 * API root on the same port as the server.
	 */
	static final String API = "http://127.0.0.1:" + ApiServer.PORT + "/api/";

	/** Another device's request, with its session cookie if any. */
	static String otherDevice(String path, String token) throws Exception {
		// A plain HttpURLConnection outside the app, carrying only the cookie given here.
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		if (token != null) {
			c.setRequestProperty("Cookie", "authToken=" + token);
		}
		InputStream in = c.getInputStream();
		try {
			// The delimiter \A makes the whole body one token; next() throws on an empty body.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	@Test
	public void anotherDevicePlayingStopsPlaybackHereWithTheLock() throws Exception {
		AppRun.media(1320000, 15000, "http://127.0.0.1:" + ApiServer.PORT + "/media/102_hd.mp4");
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			ResumePositionTest.login(play, "anna@example.com", "anna123");
			// Keeps only the auth value from the login JSON; if the pattern does not match, the
			// whole body is passed on as the token.
			String token = otherDevice("user/login?email=anna%40example.com&password=anna123", null).replaceAll(".*\"auth\":\"([^\"]+)\".*", "$1");
			otherDevice("user/sync?playerType=ANDROID&autoStart=false&videoId=201&position=0&duration=0", token);

			AppRun.watchLatest(play, 102);
			PlayerBase player = (PlayerBase) play.findViewById(R.id.player_base);
			AppRun.runUntil(player::isPlaying);
			// Past the preroll and 30 s into the main stream; the dialog comes asynchronously, so
			// the test polls for it.
			AppRun.skip(15500 + 30000);
			AppRun.runUntil(() -> ShadowDialog.getLatestDialog() instanceof PremiumLockDialog);
			Dialog lock = ShadowDialog.getLatestDialog();
			assertTrue(lock instanceof PremiumLockDialog);
			assertEquals("Ditt konto spelar redan upp en video på en annan enhet.", ((TextView) lock.findViewById(R.id.msg_premium_lock)).getText().toString());
			assertFalse(player.isPlaying());
		} finally {
			server.stop();
		}
	}
}
