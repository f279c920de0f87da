/*
 * For an account made premium on the server, a premium programme shows no upsell and its episode
 * plays. The account is made premium before the login, and the test polls until UserManager sees
 * the subscriber status, because the later screens depend on it.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.manager.UserManager;
import standin.ApiServer;

/** For a premium subscriber, premium programmes and videos play. */
@RunWith(RobolectricTestRunner.class)
public class PremiumSubscriberTest {

	@Test
	public void subscriberWatchesAPremiumProgramme() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			// Done before the login, so that the login sees a premium account.
			server.makePremium("anna@example.com");
			PlayActivity play = FindProgramsTest.openFind();
			UserManager.login("anna@example.com", "anna123", play);
			// Polls for up to 100 × 20 ms = 2 s; if the status never arrives, the loop ends anyway
			// and the assertions below fail.
			for (int i = 0; i < 100 && !UserManager.isPremiumSubscriber(); i++) {
				AppRun.run(20);
			}
			AppRun.click(play.findViewById(R.id.content_search), "Resan");
			AppRun.run(1000);
			View page = play.findViewById(R.id.content_search_item);
			// No premium offer and a hidden premium badge on the programme page.
			assertFalse(FindProgramsTest.shows(page, "Skaffa premium"));
			assertEquals(View.GONE, page.findViewById(R.id.img_premium).getVisibility());

			AppRun.click(page, "Avresan.");
			AppRun.run(100);
			View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			// The episode dialog offers to watch and has no premium button.
			assertTrue(FindProgramsTest.shows(info, "Se avsnittet"));
			assertFalse(FindProgramsTest.shows(info, "Om premium"));
			// Cancelled so that the next click reaches the programme page.
			ShadowDialog.getLatestDialog().cancel();

			AppRun.click(page, "Se senaste avsnittet");
			Video video = FindProgramsTest.playerVideo(play);
			assertEquals(202, video.getId());
			// The latest episode is loaded with streams, so it is playable for this user.
			assertTrue(video.hasStreams());
		} finally {
			server.stop();
		}
	}
}
