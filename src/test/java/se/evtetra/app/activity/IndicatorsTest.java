/*
 * Drives the play screen against a local API server to check two start-up indicators: the teaser
 * whose countdown turns into a watch button, and the voting dialog that leads to a web page. Each
 * test starts the server on the shared port before the activity and stops it in a finally block,
 * so a failed assertion does not leave the port bound for the next test. The teaser test moves the
 * main looper's clock forward by exactly the time left on the countdown, then forces a draw, and
 * only after both does it check the button.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.widget.CountDownTextView;
import standin.ApiServer;

/** The important-teaser and voting-programme indicators. */
@RunWith(RobolectricTestRunner.class)
public class IndicatorsTest {

	@Test
	public void teaserCountsDownToTheBroadcastThenWatchesIt() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			View teaser = play.findViewById(R.id.important_teaser_indicator);
			assertTrue(AppRun.texts(teaser).startsWith("  Direkt i kväll\n  Se kvällens direktsändning här.\n"));
			CountDownTextView countDown = (CountDownTextView) teaser.findViewById(R.id.count_down);
			View watch = teaser.findViewById(R.id.btn_watch_now);
			// left is the countdown's end on the elapsed-realtime clock minus now; the assertion
			// needs it above zero and at most 600000 ms, ten minutes, so the broadcast is still
			// ahead when the app starts.
			long left = countDown.getStopsAt() - SystemClock.elapsedRealtime();
			assertTrue(countDown.isShown() && !watch.isShown() && left > 0 && left <= 600000);

			// The broadcast starts: the clock reaches the end of the countdown and the host draws the screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left));
			// A throwaway 100 by 50 bitmap backs the canvas so the view can be drawn without a
			// window.
			countDown.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
			assertTrue(watch.isShown());

			// The stream's media is set up before the click, since the click is what starts
			// playback and assertPlaysLive checks it right afterwards.
			AppRun.media(7200000, 1000, "http://127.0.0.1:18931/media/901_hd.m3u8");
			watch.performClick();
			AppRun.assertPlaysLive(play);
		} finally {
			server.stop();
		}
	}

	@Test
	public void votingProgrammeDialogOpensTheProgrammePage() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			// The voting dialog is the newest one shown at start, and its decor view holds every
			// text the dialog shows.
			View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			String texts = AppRun.texts(dialog);
			// The (?s) flag and the \s+ gaps let the pattern span the line breaks and indentation
			// that AppRun.texts puts between views, while still fixing the order of title,
			// subtitle, prompt and both buttons.
			assertTrue(texts, texts.matches("(?s)\\s*Köksduellen\\s+Final\\s+Rösta på ditt favoritlag!\\s+Rösta\\s+Inte nu\\s*"));
			AppRun.click(dialog, "Rösta");
			// The web activity is then built from this very intent, so it loads whatever the click
			// asked for.
			Intent page = AppRun.nextStarted(play);
			assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
			WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
			// The WebView is taken as the first child of the content frame, which relies on
			// WebActivity making it the whole content view.
			WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("http://127.0.0.1:18931/rosta", shadowOf(view).getLastLoadedUrl());
			// Home in its action bar starts the app's launch screen in a task cleared of the running ones.
			shadowOf(web).clickMenuItem(android.R.id.home);
			Intent home = shadowOf(web).getNextStartedActivity();
			assertEquals(StartActivity.class.getName(), home.getComponent().getClassName());
			// The flag is tested with a mask because the intent may carry other flags as well.
			assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		} finally {
			server.stop();
		}
	}
}
