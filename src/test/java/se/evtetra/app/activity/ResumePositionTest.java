/*
 * While a logged-in user plays, the position is synced to the server, and a later start offers it
 * for resume. login() is reused by PremiumLockTest. The test plays 80 s into video 102, forces one
 * sync and pauses while it is in flight, then checks that the sync loop did not reschedule itself.
 * It destroys the activity, starts a fresh one, and requires the resume banner to lead back to 102
 * at or past the recorded position.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.widget.video.player.PlayerBase;
import standin.ApiServer;

/** The position is synced while playing and offered for resume at the next start. */
@RunWith(RobolectricTestRunner.class)
public class ResumePositionTest {

	static final String MEDIA = "http://127.0.0.1:" + ApiServer.PORT + "/media/";

	/** Logs in from the drawer: Logga in, then the e-mail login. */
	static void login(PlayActivity play, String email, String password) throws InterruptedException {
		// Goes through the drawer's login item, its e-mail button and the form; the 2 s run gives
		// the asynchronous login time to finish.
		AppRun.drawer(play, play.getString(R.string.nav_drawer_login));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
		AppRun.run(300);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.edt_email)).setText(email);
		((EditText) login.findViewById(R.id.edt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		AppRun.run(2000);
	}

	@Test
	public void positionIsSyncedWhilePlayingAndOfferedAtTheNextStart() throws Exception {
		AppRun.media(1320000, 15000, MEDIA + "102_hd.mp4");
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			ActivityController<PlayActivity> first = AppRun.launch(new Intent(Intent.ACTION_MAIN));
			login(first.get(), "anna@example.com", "anna123");
			AppRun.watchLatest(first.get(), 102);
			PlayerBase player = (PlayerBase) first.get().findViewById(R.id.player_base);
			AppRun.runUntil(player::isPlaying);
			// The preroll plus 80 s of the main stream.
			AppRun.skip(15500 + 80000);
			assertTrue(player.isMainStream() && player.isPlaying());
			int position = player.getCurrentPosition();
			// A sync is in flight when the screen pauses: its answer does not keep the loop going.
			Handler sync = ReflectionHelpers.getField(first.get(), "mSyncHandler");
			// Sends message 0 to the private sync handler and runs the main looper, so a sync
			// request is under way before the pause.
			sync.sendEmptyMessage(0);
			shadowOf(Looper.getMainLooper()).idle();
			first.pause();
			AppRun.run(1000);
			// One second after the pause, no message 0 is queued: the late reply did not restart
			// the loop.
			assertFalse(sync.hasMessages(0));
			first.stop().destroy();

			// A new activity instance knows the position only from the server sync.
			PlayActivity next = AppRun.start(new Intent(Intent.ACTION_MAIN));
			String banner = AppRun.texts(next.findViewById(R.id.resume_playback));
			assertTrue(banner, banner.contains("Kvällsmagasinet") && banner.contains("Säsong 1, avsnitt 2"));
			assertTrue(next.findViewById(R.id.resume_playback).getLayoutParams().height > 0);
			next.findViewById(R.id.btn_resume_playback).performClick();
			player = (PlayerBase) next.findViewById(R.id.player_base);
			AppRun.runUntil(player::isPlaying);
			AppRun.skip(15500);
			assertEquals(102, player.getVideo().getId());
			assertTrue(player.isMainStream() && player.isPlaying());
			// At or past the position read before the pause, so the resume did not start from
			// zero.
			assertTrue(player.getCurrentPosition() >= position);
		} finally {
			server.stop();
		}
	}
}
