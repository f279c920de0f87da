/*
 * Walks the Find tab, a program's page and the episode info dialog against a local ApiServer.
 * openFind primes LiveStreamManager and ShadowMediaPlayer, then launches the app and switches
 * tabs. shows matches one visible line, and playerVideo waits for the player to get a video.
 * AppRun.texts indents its lines, so checks either strip leading spaces or match them exactly.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.greenrobot.event.EventBus;
import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.events.SeasonEvent;
import se.evtetra.manager.LiveStreamManager;
import se.evtetra.widget.video.player.PlayerBase;
import standin.ApiServer;

/** Find programs, a program's page and the episode info dialog, as a new user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class FindProgramsTest {

	/** Starts the app while a live broadcast is on and opens the Find tab. */
	static PlayActivity openFind() throws Exception {
		// The server's live broadcast is known before the app fetches its lists.
		LiveStreamManager.INSTANCE.update();
		// Polls at most 250 times 20 ms, 5 seconds, for the live broadcast; if it never comes, the
		// test goes on without it.
		for (int i = 0; i < 250 && LiveStreamManager.INSTANCE.getLastVideo() == null; i++) {
			AppRun.run(20);
		}
		// Every source reports a duration of 1320000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1320000, 0));
		PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
		// Tapped by its visible label.
		AppRun.click(play.getWindow().getDecorView(), "Program");
		AppRun.run(300);
		return play;
	}

	/** Whether a visible text under the view reads exactly so. */
	static boolean shows(View view, String text) {
		for (String line : AppRun.texts(view).split("\n")) {
			// Only leading spaces are stripped: "    Säsong 2 " matches "Säsong 2 " with its
			// trailing space, not "Säsong 2".
			if (line.stripLeading().equals(text)) {
				return true;
			}
		}
		return false;
	}

	/** Runs until the player has a video. */
	static Video playerVideo(PlayActivity play) throws InterruptedException {
		PlayerBase player = (PlayerBase) play.findViewById(R.id.player_base);
		// At most 100 rounds of 20 ms, 2 seconds; returns null if no video came.
		for (int i = 0; i < 100 && player.getVideo() == null; i++) {
			AppRun.run(20);
		}
		return player.getVideo();
	}

	@Test
	public void findListsTheChannelsProgramsAndFiltersThemByName() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			View find = openFind().findViewById(R.id.content_search);
			// Leading spaces are removed, so only the texts and their order count.
			assertEquals("Kvällsmagasinet\n3 avsnitt\nResan\n2 avsnitt\nDirekt\nSänds direkt\n", AppRun.texts(find).replaceAll("(?m)^ +", ""));

			((EditText) find.findViewById(R.id.edt_search)).setText("MAG");
			ListView list = (ListView) find.findViewById(R.id.content_view_content);
			// The filter is given a moment; "MAG" matches Kvällsmagasinet regardless of case.
			AppRun.run(100);
			assertEquals(1, list.getChildCount());
			Spanned name = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.info_event_title)).getText();
			assertEquals("Kvällsmagasinet", name.toString());
			BackgroundColorSpan[] spans = name.getSpans(0, name.length(), BackgroundColorSpan.class);
			assertEquals(1, spans.length);
			// The span marks the match: "Kvälls" is six characters, so "mag" runs from 6 to 9.
			assertEquals(6, name.getSpanStart(spans[0]));
			assertEquals(9, name.getSpanEnd(spans[0]));

			((EditText) find.findViewById(R.id.edt_search)).setText("xyz");
			AppRun.run(100);
			// Nothing matches, yet the search field stays on screen so the filter can be changed.
			assertEquals(0, list.getChildCount());
			assertTrue(find.findViewById(R.id.edt_search).isShown());
		} finally {
			server.stop();
		}
	}

	@Test
	public void programPageShowsItsSeasonsAndWatchesTheLatestEpisode() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = openFind();
			AppRun.click(play.findViewById(R.id.content_search), "Kvällsmagasinet");
			AppRun.run(1000);
			View page = play.findViewById(R.id.content_search_item);
			assertTrue(page.isShown());
			String texts = AppRun.texts(page);
			// Season 1 is the page shown first, so season 2's episode text is not visible yet.
			assertTrue(texts, texts.contains("Om programmet\n    Säsong 1 \n    Säsong 2 \n    Se senaste avsnittet\n    Samtal och musik varje vardag."));
			assertFalse(texts, texts.contains("Ny säsong med ny programledare."));

			// The tab label ends with a space, so it is clicked with it.
			AppRun.click(page, "Säsong 2 ");
			AppRun.run(1000);
			assertTrue(shows(page, "Ny säsong med ny programledare."));

			AppRun.click(page, "Se senaste avsnittet");
			// The latest episode is 103, and playing it switches to the Flow tab.
			assertEquals(103, playerVideo(play).getId());
			assertTrue(play.findViewById(R.id.content_flow).isShown());
		} finally {
			server.stop();
		}
	}

	@Test
	public void seasonLinkOpensTheProgramOnThatSeason() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			// as the player posts a tapped popup's season link
			SeasonEvent link = new SeasonEvent();
			link.programId = 7;
			link.seasonNum = 2;
			// Posted straight on the default EventBus, with programId 7 and seasonNum 2.
			EventBus.getDefault().post(link);
			AppRun.run(1000);
			View page = play.findViewById(R.id.content_search_item);
			assertTrue(page.isShown());
			// Page 2, following the tab order Om programmet, Säsong 1, Säsong 2 seen in the page
			// texts.
			assertEquals(2, ((ViewPager) page.findViewById(R.id.view_pager)).getCurrentItem());
			assertTrue(shows(page, "Ny säsong med ny programledare."));
		} finally {
			server.stop();
		}
	}

	@Test
	public void episodeInfoTellsOfTheEpisodeAndWatchPlaysIt() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = openFind();
			AppRun.click(play.findViewById(R.id.content_search), "Kvällsmagasinet");
			AppRun.run(1000);
			AppRun.click(play.findViewById(R.id.content_search_item), "Säsong 2 ");
			AppRun.run(1000);
			AppRun.click(play.findViewById(R.id.content_search_item), "Ny säsong med ny programledare.");
			AppRun.run(100);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The dialog's texts from top to bottom, with leading spaces removed.
			assertEquals("Kvällsmagasinet\nSäsong 2, avsnitt 1\nAvsnitt 1\nNy säsong med ny programledare.\n22 minuter\nSändes\nlördag 14 dec 2024\nUndertexter\nJa\nSe avsnittet\n",
					AppRun.texts(dialog.getWindow().getDecorView()).replaceAll("(?m)^ +", ""));

			AppRun.click(dialog.getWindow().getDecorView(), "Se avsnittet");
			// Watching the episode closes the dialog.
			assertFalse(dialog.isShowing());
			Video video = playerVideo(play);
			assertEquals(103, video.getId());
			// The played video carries two streams.
			assertEquals(2, video.getStreams().size());
			// Gives the Flow tab time to show its now-playing page.
			AppRun.run(200);
			// The Flow tab, on its now-playing page
			assertTrue(shows(play.findViewById(R.id.content_flow), "Ny säsong med ny programledare."));
		} finally {
			server.stop();
		}
	}
}
