/*
 * Opens the app with a debugVideo deep link whose path carries a stream URL. It then watches video
 * 102 and checks that the player plays the linked stream. The media for that URL is registered
 * with AppRun before the launch. The toast confirms the mode before any video is chosen.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.widget.video.player.PlayerBase;
import standin.ApiServer;

/** A debugVideo link makes every video play the linked stream. */
@RunWith(RobolectricTestRunner.class)
public class DebugVideoTest {

	@Test
	public void debugVideoLinkPlaysItsStreamForTheNextVideo() throws Exception {
		String debug = "http://127.0.0.1:" + ApiServer.PORT + "/media/debug.mp4";
		// Only the debug URL is registered, so playback depends on the player picking it.
		AppRun.media(60000, 15000, debug);
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.parse("evtetra://evtetra/debugVideo/" + debug)));
			assertEquals("Debugläge för video aktiverat.\nEj DRM-skyddat", ShadowToast.getTextOfLatestToast());

			AppRun.watchLatest(play, 102);
			PlayerBase player = (PlayerBase) play.findViewById(R.id.player_base);
			AppRun.runUntil(player::isPlaying);
			// Skips 15500 ms of playback before reading what plays.
			AppRun.skip(15500);
			// The player keeps video 102 as its video while its source is the debug stream.
			assertEquals(102, player.getVideo().getId());
			assertEquals(debug, AppRun.playing(player));
		} finally {
			server.stop();
		}
	}
}
