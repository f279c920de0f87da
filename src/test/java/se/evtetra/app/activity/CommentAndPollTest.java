/*
 * Walks a logged-in user from the feed tab into the live event "Direkt i kväll" against a local
 * ApiServer, and checks comments and a poll there. The event helper logs in, taps through by
 * visible label and returns the event view; send types a text and taps Send. LiveTest.comments
 * reads the comment list and LiveTest.push feeds it channel messages. AppRun.run calls give the
 * app's requests time to be answered between steps.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.content.live.LiveEventView;
import se.evtetra.manager.UserManager;
import standin.ApiServer;

/** A logged-in user on a live event's page: posting a comment and voting in a poll. */
@RunWith(RobolectricTestRunner.class)
public class CommentAndPollTest {

	/** Starts the app, logs Anna in through the app's login and opens the active live event. */
	static LiveEventView event(PlayActivity play) throws InterruptedException {
		// Logs in through UserManager, as the app does, so the session comes from the server's
		// answer.
		UserManager.login("anna@example.com", "anna123", play);
		AppRun.run(1000);
		// Clicked by its label, which is read from the string resource.
		AppRun.click(play.getWindow().getDecorView(), play.getString(R.string.tab_feed));
		AppRun.run(1500);
		// Searched inside the live list only, so the same text elsewhere on screen is not hit.
		AppRun.click(play.findViewById(R.id.content_live), "Direkt i kväll");
		AppRun.run(1500);
		return (LiveEventView) play.findViewById(R.id.content_live_event);
	}

	/** Writes the text in the comment field and taps Send, as the action bar shows it. */
	static void send(PlayActivity play, LiveEventView event, String text) throws InterruptedException {
		((EditText) event.findViewById(R.id.edt_comment)).setText(text);
		// Searched in the decor view because the Send item sits in the action bar, outside the
		// event view.
		AppRun.click(play.getWindow().getDecorView(), play.getString(R.string.action_bar_send));
		AppRun.run(1000);
	}

	@Test
	public void postedCommentComesOnTopAndAnEmptyOneIsNotSent() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
			LiveEventView event = event(play);
			AppRun.click(play.getWindow().getDecorView(), play.getString(R.string.action_bar_comment));
			// Whitespace only: nothing is posted, comment mode stays on and the list still starts
			// with the server's newest comment.
			send(play, event, "  ");
			assertTrue(event.isInCommentMode());
			assertTrue(LiveTest.comments(event).startsWith("Heja blå!\n"));
			send(play, event, "Vilken kväll!");
			// A posted comment ends comment mode and goes first in the list.
			assertFalse(event.isInCommentMode());
			assertTrue(LiveTest.comments(event).startsWith("Vilken kväll!\nHeja blå!\n"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void voteWantsAChoiceAndUpdatesTheResults() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
			// The poll's question is clicked inside the event view, which opens its dialog.
			AppRun.click(event(play), "Vem vinner i kväll?");
			Dialog poll = ShadowDialog.getLatestDialog();
			View window = poll.getWindow().getDecorView();
			// (?s) lets \s match the line breaks between texts; these are the percentages before
			// any vote.
			assertTrue(AppRun.texts(window).matches("(?s)\\s*Vem vinner i kväll\\?\\s+Lag röd\\s+66%\\s+Lag blå\\s+33%\\s+Rösta\\s*"));
			// No option is chosen yet, so voting only shows the no-selection toast.
			AppRun.click(window, "Rösta");
			assertEquals(play.getString(R.string.poll_toast_no_selection), ShadowToast.getTextOfLatestToast());
			AppRun.click(window, "Lag blå");
			AppRun.click(window, "Rösta");
			AppRun.run(1000);
			// After the vote the results are updated and the button gives way to the thank-you
			// text.
			assertTrue(AppRun.texts(window).matches("(?s)\\s*Vem vinner i kväll\\?\\s+Lag röd\\s+50%\\s+Lag blå\\s+50%\\s+Tack för din röst!\\s*"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void pagingStopsAfterTheLastPageAndCommentsComeOnce() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
			LiveEventView event = event(play);
			ListView list = (ListView) event.findViewById(android.R.id.list);
			// Selecting the last row loads the next page; this is done twice to reach the end.
			list.setSelection(list.getCount() - 1);
			AppRun.run(1000);
			list.setSelection(list.getCount() - 1);
			AppRun.run(1000);
			// No footer is left, so no further page is asked for.
			assertEquals(0, list.getFooterViewsCount());
			// Six comments, each shown once, however many pages brought them.
			assertEquals("Heja blå!\nBild från soffan\nBra musik.\nHeja röd!\nVälkomna!\nNu börjar det!\n", LiveTest.comments(event));

			// The channel pushes an id-less comment (dropped) and one's own comment before the post's answer.
			LiveTest.push(event, "{\"id\":0,\"text\":\"Utan id\"}");
			// The comment with id 0 is dropped and brings up no load button.
			assertFalse(event.findViewById(R.id.btn_load_comments).isShown());
			// The user's own comment reaches the channel before the post's answer does.
			LiveTest.push(event, "{\"id\":7,\"displayName\":\"Anna\",\"text\":\"Hej!\",\"source\":\"INTERNAL\"}");
			AppRun.click(play.getWindow().getDecorView(), play.getString(R.string.action_bar_comment));
			send(play, event, "Hej!");
			// Pushed again once posted, it is not offered a second time.
			LiveTest.push(event, "{\"id\":7,\"displayName\":\"Anna\",\"text\":\"Hej!\",\"source\":\"INTERNAL\"}");
			assertFalse(event.findViewById(R.id.btn_load_comments).isShown());
			// The user's own comment is shown once, on top.
			assertTrue(LiveTest.comments(event).startsWith("Hej!\nHeja blå!\n"));
		} finally {
			server.stop();
		}
	}
}
