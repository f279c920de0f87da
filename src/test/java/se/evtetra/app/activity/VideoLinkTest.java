/*
 * Opens a deep link straight into PlayActivity before any channel config is loaded. That instance
 * must finish and hand the link to StartActivity, and once destroyed it must be off the event bus.
 * The handed-on intent must then play video 301 on the link's channel from its HD stream.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.manager.ChannelManager;
import se.evtetra.widget.video.player.PlayerBase;
import standin.ApiServer;

/** A link to a video, arriving before the channel config is loaded. */
@RunWith(RobolectricTestRunner.class)
public class VideoLinkTest {

	@Test
	public void linkBeforeTheChannelConfigGoesThroughStartActivityAndPlaysOnItsChannel() throws Exception {
		String media = "http://127.0.0.1:" + ApiServer.PORT + "/media/";
		// The HD file URL is registered with AppRun before the link is followed, and the final
		// check expects the player to end on this same URL.
		AppRun.media(1500000, 15000, media + "301_hd.wvm");
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evtetra://kanal9play/video/301"));
			// setup runs create through resume, and the activity finishes itself during it.
			ActivityController<PlayActivity> aborted = Robolectric.buildActivity(PlayActivity.class, link).setup();
			PlayActivity early = aborted.get();
			assertTrue(early.isFinishing());
			Intent handedOn = AppRun.nextStarted(early);
			assertEquals(StartActivity.class.getName(), handedOn.getComponent().getClassName());
			// The link's URI must reach StartActivity unchanged.
			assertEquals(link.getData(), handedOn.getData());
			// Destroyed, the finished instance is off the event bus.
			aborted.destroy();
			// A finished instance that stayed registered would keep receiving bus events, so
			// destroy must unregister it.
			assertFalse(EventBus.getDefault().isRegistered(early));

			// The intent StartActivity received is replayed to start the real PlayActivity.
			PlayActivity play = AppRun.start(handedOn);
			PlayerBase player = (PlayerBase) play.findViewById(R.id.player_base);
			AppRun.runUntil(player::isPlaying);
			// Skips 15,500 ms ahead so that the checks below look at the main stream, which
			// isMainStream confirms.
			AppRun.skip(15500);
			assertEquals(ChannelManager.Channel.KANAL9, ChannelManager.getCurrentChannel());
			assertEquals(301, player.getVideo().getId());
			assertTrue(player.isMainStream() && player.isPlaying());
			// Its HD stream is DRM protected: Widevine hands back the asset URL to play.
			assertEquals(media + "301_hd.wvm", AppRun.playing(player));
		} finally {
			server.stop();
		}
	}
}
