/*
 * Runs the app against ApiServer and reads the lines each tracker logs through Robolectric's
 * ShadowLog. The app opens, autoplays an episode with its preroll, switches tab and changes
 * channel. At each step the test asserts that the hit carries the expected page names, events and
 * custom dimensions.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import se.evtetra.AppRun;
import se.evtetra.R;
import standin.ApiServer;

/** The app's trackers reach the analytics stand-ins with the names, events and labels the app builds. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	/** The first line the stand-in logged under tag that starts with start, waiting up to 20 s for it. */
	private static String logged(String tag, String start) throws InterruptedException {
		// 100 polls with 200 ms of run time each give the 20 s. The whole log for the tag is
		// rescanned each round, so a matching line written earlier is found too.
		for (int i = 0; i < 100; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				if (item.msg.startsWith(start)) {
					return item.msg;
				}
			}
			AppRun.run(200);
		}
		// fail always throws; the return null only satisfies Java's rule that a value-returning
		// method must end in a return.
		fail(tag + ": " + start);
		return null;
	}

	/**
	 * Asserts that every label is a substring of line, naming the missing label and the line in
	 * the message.
	 */
	private static void has(String line, String... labels) {
		for (String label : labels) {
			assertTrue(label + " in " + line, line.contains(label));
		}
	}

	@Test
	public void flowAutoplayAndTabChoiceReachTheTrackers() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			// Every media source reports a 1,320,000 ms duration with no preparation delay, so
			// playback can proceed without real media.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1320000, 0));
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			// The first start hit must report a logged-out user.
			has(logged("DAx", "Start "), "app-open.sida", "inloggad=false");

			// The line-up room times out and the flow starts episode 102 with its preroll.
			has(logged("EasyTracker", "send {action=autostart"), "category=playback", "label=102", "&cd2=Android", "&cd3=Unregistered", "&cd6=Kanal 5");
			has(logged("DAx", "Hidden "), "s?player.sida", "sbs_ns_st_pr=Kvällsmagasinet", "sbs_ns_st_ep=Kvällsmagasinet s01e02");
			has(logged("StreamSense", "AD_PLAY at 0 "), "s?android.player", "ns_st_ep=kvällsmagasinet: s1e2 : avsnitt 2", "ns_st_st=Kanal 5", "mms_tid=v102",
					"ns_st_adid=ad1", "ns_st_adtype=preroll");
			// The ad event line must carry the preroll's ad, campaign and goal ids together with
			// its 15 s duration.
			has(logged("ADMS_Measurement", "track event7,event21"), "customadid=ad1", "campaignid=kampanj1", "goalid=mal1", "adtype=pre-roll", "adduration=15");

			// Choosing the feed tab pauses the ad and counts a view of the feed page.
			play.getSupportActionBar().selectTab(play.getSupportActionBar().getTabAt(2));
			// Only waits for the pause line; its contents are not checked.
			logged("StreamSense", "AD_PAUSE ");
			has(logged("DAx", "View "), "s?flode.sida", "counter_name=flode.sida");

			// After a channel switch the hits carry the new channel's name.
			AppRun.channel(play, R.id.btn_kanal9);
			// Cleared after the channel switch so that the next send line found was built with the
			// new channel, not an older one still in the log.
			ShadowLog.clear();
			AppRun.drawer(play, R.string.nav_drawer_about_kanal_9_play);
			has(logged("EasyTracker", "send "), "&cd6=Kanal 9");
		} finally {
			server.stop();
		}
	}
}
