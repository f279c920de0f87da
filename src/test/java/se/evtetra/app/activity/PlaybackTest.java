/*
 * Drives PlayActivity under Robolectric against a local ApiServer. It checks which stream is
 * chosen, cue-point popups, the grown-up prompt and no-streams dialog for a premium link, retry
 * after a media error, next-video requests at the end, and subtitle timing. start() registers the
 * media with AppRun, starts the server and launches the activity, in that order, and takes the
 * player from the live layout. stop() shuts the server after each test, because every test binds a
 * new one on the same fixed port. watch() is the common entry: it picks an episode from the latest
 * list and returns once the main stream plays.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.app.dialog.NoStreamsDialog;
import se.evtetra.widget.video.player.PlayerBase;
import standin.ApiServer;

/** Playback, ads and subtitles, from the running app against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Prefix for every media and page URL the tests expect; it uses the same port that
	 * ApiServer.start is given below.
	 */
	static final String BASE = "http://127.0.0.1:" + ApiServer.PORT;

	private ApiServer server;
	private ActivityController<PlayActivity> controller;
	private PlayActivity play;
	private PlayerBase player;

	@Before
	public void start() throws Exception {
		// Registered before the server starts and the activity launches, so all three stream URLs
		// are known before the player opens any of them.
		AppRun.media(1320000, 15000, BASE + "/media/101_hd1500.mp4", BASE + "/media/102_hd.mp4", BASE + "/media/103_hd.mp4");
		server = ApiServer.start(ApiServer.PORT);
		controller = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		play = controller.get();
		player = (PlayerBase) play.findViewById(R.id.player_base);
	}

	@After
	public void stop() {
		// Runs after failed tests too, which frees the fixed port for the next test's server.
		server.stop();
	}

	/** Plays the video with this id from the latest episodes, past a preroll if it has one. */
	private void watch(long videoId) throws InterruptedException {
		AppRun.watchLatest(play, videoId);
		// Returns as soon as anything plays, which may be a preroll rather than the episode.
		AppRun.runUntil(() -> player.isPlaying());
		// When the first thing playing is not the main stream, 15500 ms of clock is skipped to get
		// past it, so callers always start from the main stream.
		if (!player.isMainStream()) {
			AppRun.skip(15500);
		}
	}

	private String popup() {
		View title = player.findViewById(R.id.popup_title);
		// Collects the texts of the title's parent, that is the whole popup box, but only while
		// the title is visible; otherwise it returns an empty string, so a missing popup fails the
		// equality checks.
		return title.isShown() ? AppRun.texts((View) title.getParent()) : "";
	}

	/**
	 * Clicks the ancestor three levels above the popup title, not the title itself, so this
	 * depends on how deeply the popup layout nests its title.
	 */
	private void tapPopup() {
		((View) player.findViewById(R.id.popup_title).getParent().getParent().getParent()).performClick();
	}

	@Test
	public void episodeFromTheListPlaysTheHdStreamNearestAboveTheQuality() throws Exception {
		watch(101);

		assertEquals(101, player.getVideo().getId());
		assertTrue(player.isMainStream() && player.isPlaying());
		// Quality high aims at 1.5 Mbit/s; of the HD streams 1.5 and 2.5 Mbit/s that is the first.
		assertEquals(BASE + "/media/101_hd1500.mp4", AppRun.playing(player));
	}

	@Test
	public void cuePointPopupsLinkToAPageAndToAnotherVideo() throws Exception {
		watch(103);
		// Moves to half a second past 30 s of the main stream, wherever it is now: at 2000 ms it
		// skips 28500 ms and lands at 30500 ms.
		AppRun.skip(30000 - player.getCurrentPosition() + 500);
		assertEquals(" Mer om programmet\n Läs mer\n", popup());
		tapPopup();
		// The page popup starts a separate ACTION_VIEW activity with the page URL and leaves the
		// current video in place.
		Intent page = shadowOf(play).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(BASE + "/om/kvallsmagasinet", page.getDataString());

		// Another 60 s reaches the second popup, which points at an earlier episode instead of a
		// page.
		AppRun.skip(60000);
		assertEquals(" Se förra avsnittet\n Säsong 1, avsnitt 2\n Se nu\n", popup());
		tapPopup();
		// Switching to the linked video happens asynchronously, so the test polls until video 102
		// is loaded.
		AppRun.runUntil(() -> player.getVideo() != null && player.getVideo().getId() == 102);
		assertEquals(102, player.getVideo().getId());
	}

	@Test
	public void grownUpVideoFromALinkAsksFirstThenTellsWhyItCannotPlay() throws Exception {
		// Delivers the deep link to the running activity through onNewIntent instead of starting
		// it afresh.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evtetra://evtetra/video/201")));
		AppRun.run(2000);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppRun.texts(ask.getWindow().getDecorView()).contains(play.getString(R.string.dialog_message_grown_up_control)));
		// Accepting the prompt lets the app load the video, which then turns out to have no
		// playable stream.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.run(1000);

		Dialog noStreams = ShadowDialog.getLatestDialog();
		assertTrue(noStreams instanceof NoStreamsDialog);
		String shown = AppRun.texts(noStreams.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Avsnittet ingår i premium. Logga in med ett premiumkonto för att se det."));
		// Started from a link without a session: the dialog offers to log in.
		assertTrue(shown, shown.contains("Logga in"));
		assertFalse(player.isPlaying());
	}

	@Test
	public void playbackErrorOffersARetryThatGoesOnWhereItStopped() throws Exception {
		// 1320000 ms of media with a 100 ms prepare delay. Registered for the 103 URL after setup,
		// it replaces what AppRun.media set for that source.
		ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(1320000, 100);
		// Schedules a server-died error at 5000 ms into the stream; the event is kept so it can be
		// removed before the retry.
		ShadowMediaPlayer.MediaEvent error = stream.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "/media/103_hd.mp4"), stream);
		watch(103);
		// Lands at 6000 ms, past the error, so the error view should be up.
		AppRun.skip(6000 - player.getCurrentPosition());
		View retry = player.findViewById(R.id.btn_error_view_retry);
		assertTrue(retry.isShown());
		assertFalse(player.isPlaying());

		// Without this, the retried stream would hit the same error again at 5000 ms.
		stream.removeEvent(error);
		retry.performClick();
		AppRun.runUntil(() -> player.isPlaying());
		assertEquals(103, player.getVideo().getId());
		assertTrue(player.isPlaying());
		// Being above 4500 ms shows that the retry went on near the 5000 ms error point instead of
		// starting from zero.
		assertTrue(player.getCurrentPosition() > 4500);

		// Paused and played again while the muted seek is still pending, it plays with sound.
		player.pause();
		player.resume();
		AppRun.run(500);
		// Reaches the MediaPlayer through two private fields; renaming either of them breaks this
		// line.
		MediaPlayer media = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mVideoViewMain"), "mMediaPlayer");
		// A left volume of exactly 1 shows that the mute used for the pending seek was not left in
		// place.
		assertEquals(1f, shadowOf(media).getLeftVolume(), 0f);
	}

	@Test
	public void atTheEndOfAVideoAFailedFlowRequestIsNotAskedAgainAtOnce() throws Exception {
		watch(103);
		// With the server down, the request for the next video at the end fails.
		server.stop();
		// Skipped twice, each time to 1 s past the end of a 1320000 ms stream, so that whatever
		// plays after the first end has ended too.
		AppRun.skip(1320000 - player.getCurrentPosition() + 1000);
		AppRun.skip(1320000 - player.getCurrentPosition() + 1000);
		assertFalse(player.isPlaying());
		// Clears the log, so the count below covers only the next 3 s.
		ShadowLog.clear();
		AppRun.run(3000);
		long asked = AppRun.requests("/flow/next");
		// At most one request for the next video in 3 s: after a failure it is not asked again
		// straight away.
		assertTrue(asked + " requests", asked <= 1);
	}

	@Test
	public void subtitlesAreShownAtTheirTimes() throws Exception {
		watch(103);
		// Subtitle times checked: at 2000 ms the first line shows, at 5000 ms only the second, and
		// at 9000 ms neither.
		AppRun.skip(2000 - player.getCurrentPosition());
		assertTrue(AppRun.texts(player).contains("Välkomna till en ny säsong."));
		AppRun.skip(5000 - player.getCurrentPosition());
		assertFalse(AppRun.texts(player).contains("Välkomna till en ny säsong."));
		assertTrue(AppRun.texts(player).contains("I kväll har vi\ntvå gäster."));
		AppRun.skip(9000 - player.getCurrentPosition());
		assertFalse(AppRun.texts(player).contains("I kväll har vi"));

		// Leaving the screen stops the subtitles' refresh loop.
		controller.pause().stop().destroy();
		// Private mHandler of the subtitle view; with no message 0 pending, nothing will refresh
		// the subtitles after destroy.
		Handler refresh = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mSubtitleView"), "mHandler");
		assertFalse(refresh.hasMessages(0));
	}
}
