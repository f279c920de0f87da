/*
 * A position stored on the server under the user's account shows up in the Flow tab's resume
 * banner after login, and the banner resumes that video there. get() plays a second client on the
 * API: it logs in, and a sync stores video 103 at 600000 ms. Then the app logs in through the
 * drawer, and the banner must grow from zero height, name the episode and start video 103 at or
 * past the stored position.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.widget.video.player.PlayerBase;
import standin.ApiServer;

/** The Flow tab's resume banner for a user whose last position is stored on the server. */
@RunWith(RobolectricTestRunner.class)
public class ResumePlaybackTest {

	/**
	 * A raw API call with an optional session cookie; the body is read fully as UTF-8.
	 */
	private static String get(String path, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ApiServer.PORT + "/api/" + path).openConnection();
		if (token != null) {
			c.setRequestProperty("Cookie", "authToken=" + token);
		}
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return body;
	}

	@Test
	public void loggedInUserResumesTheLastVideoAtItsStoredPosition() throws Exception {
		// Every data source gets 1320000 ms with no prepare delay; this test does not call
		// AppRun.media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1320000, 0));
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			// Another device of the user's stopped at 10 minutes into season 2, episode 1.
			String token = get("user/login?email=anna@example.com&password=anna123", null).replaceAll(".*\"auth\":\"([^\"]*)\".*", "$1");
			get("user/sync?playerType=ANDROID&autoStart=false&videoId=103&position=600000&duration=600000", token);

			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			View banner = play.findViewById(R.id.resume_playback);
			// Zero height means the banner is collapsed before anyone is logged in.
			assertEquals(0, banner.getLayoutParams().height);
			AppRun.pressHome(play);
			AppRun.click(play.findViewById(R.id.listview), "Logga in");
			// The first dialog's login button leads on to the e-mail login dialog filled in below.
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
			Dialog login = ShadowDialog.getLatestDialog();
			((EditText) login.findViewById(R.id.edt_email)).setText("anna@example.com");
			((EditText) login.findViewById(R.id.edt_password)).setText("anna123");
			login.findViewById(R.id.btn_login).performClick();
			AppRun.run(2000);
			// Cancels every dialog still open after login, so the home screen can be checked.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				d.cancel();
			}
			AppRun.pressHome(play);

			// Expanded to the resume_playback_height dimension once the stored position is known.
			assertEquals(play.getResources().getDimensionPixelSize(R.dimen.resume_playback_height), banner.getLayoutParams().height);
			String texts = AppRun.texts(banner);
			assertTrue(texts, texts.contains("Kvällsmagasinet") && texts.contains("Säsong 2, avsnitt 1"));
			play.findViewById(R.id.btn_resume_playback).performClick();
			AppRun.run(500);
			PlayerBase player = (PlayerBase) play.findViewById(R.id.player_base);
			assertEquals(103, player.getVideo().getId());
			// Uses the main stream's position, so a preroll in front cannot lower it below 600000.
			assertTrue(player.getMainStreamPosition() >= 600000);
		} finally {
			server.stop();
		}
	}
}
