/*
 * For a user who is not a subscriber, premium content leads to AboutPremiumDialog instead of
 * playback. It covers three ways in: a programme page from search, a grown-up premium video in the
 * line-up, and the drawer. latestDialog() gives the root view of the dialog shown last, and
 * assertAboutPremiumShown() checks that this dialog is AboutPremiumDialog, is showing and has the
 * premium heading.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.app.dialog.AboutPremiumDialog;
import se.evtetra.app.dialog.NoStreamsDialog;
import se.evtetra.widget.video.player.PlayerBase;
import standin.ApiServer;

/** Premium programmes and videos for a user who is not a subscriber. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

	private static View latestDialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static void assertAboutPremiumShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Type and showing are checked together, so the heading check below reads the right
		// window.
		assertTrue(dialog instanceof AboutPremiumDialog && dialog.isShowing());
		assertTrue(FindProgramsTest.shows(latestDialog(), "Premium på Kanal A"));
	}

	@Test
	public void premiumProgramOffersPremiumInsteadOfItsEpisodes() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = FindProgramsTest.openFind();
			AppRun.click(play.findViewById(R.id.content_search), "Resan");
			AppRun.run(1000);
			View page = play.findViewById(R.id.content_search_item);
			// Badge visible and no latest-episode button for the premium programme.
			assertEquals(View.VISIBLE, page.findViewById(R.id.img_premium).getVisibility());
			assertFalse(FindProgramsTest.shows(page, "Se senaste avsnittet"));
			AppRun.click(page, "Skaffa premium");
			assertAboutPremiumShown();
			// Dismissed, so that the episode info opened next becomes the latest dialog.
			ShadowDialog.getLatestDialog().dismiss();

			AppRun.click(page, "Avresan.");
			AppRun.run(100);
			View info = latestDialog();
			assertTrue(FindProgramsTest.shows(info, "- Avsnittet ingår i premium. Logga in med ett premiumkonto för att se det."));
			assertFalse(FindProgramsTest.shows(info, "Se avsnittet"));
			AppRun.click(info, "Om premium");
			assertAboutPremiumShown();
			// Opening about premium from the info dialog does not load anything into the player.
			assertNull(((PlayerBase) play.findViewById(R.id.player_base)).getVideo());
		} finally {
			server.stop();
		}
	}

	@Test
	public void premiumVideoInTheLineUpTellsWhyItDoesNotPlay() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			AppRun.click(play.findViewById(R.id.flow_content_lineup_content), "Del 1");
			AppRun.run(500);
			// The line-up item is grown-up content, so the age confirmation comes before the
			// no-streams dialog.
			AppRun.click(latestDialog(), "Ja, jag är vuxen");
			AppRun.run(500);
			assertTrue(ShadowDialog.getLatestDialog() instanceof NoStreamsDialog);
			// The video is loaded into the player even though it has no streams to play.
			assertEquals(201, ((PlayerBase) play.findViewById(R.id.player_base)).getVideo().getId());
			assertTrue(FindProgramsTest.shows(latestDialog(), "Avsnittet ingår i premium. Logga in med ett premiumkonto för att se det."));
			AppRun.click(latestDialog(), "Om premium");
			assertAboutPremiumShown();
		} finally {
			server.stop();
		}
	}

	@Test
	public void drawerOpensAboutPremium() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			AppRun.pressHome(play);
			AppRun.click(play.findViewById(R.id.listview), "Om premium");
			AppRun.run(100);
			assertAboutPremiumShown();
		} finally {
			server.stop();
		}
	}
}
