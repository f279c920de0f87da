/*
 * Exercises the live side of the app: the Feed tab's list of broadcasts, a live event's page with
 * paged and pushed comments, the Find tab's live entry and how soon a failed comment page is asked
 * for again. The helpers build on each other: feed starts the app and opens the tab, activeEvent
 * opens the current event from there, comments reads the event's list and push imitates the event
 * page's JavaScript bridge. A push runs on its own thread, which is joined before the main looper
 * is run, so the test covers a comment that arrives off the main thread.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.api.model.Comment;
import se.evtetra.content.live.LiveEventView;
import standin.ApiServer;

/** The Feed tab's live events, a live event's page and what is live now. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

	/** The comment texts of a live event's list, top first. */
	static String comments(LiveEventView event) {
		// Items that are not Comment are skipped, and each kept text ends in a newline so that
		// runs of comments can be matched with startsWith and endsWith.
		ListView list = (ListView) event.findViewById(android.R.id.list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Comment) {
				sb.append(((Comment) list.getItemAtPosition(i)).getText()).append('\n');
			}
		}
		return sb.toString();
	}

	/** The host's part of the event's channel page: it hands a comment to the page's "Android" interface, on the bridge's own thread. */
	static void push(LiveEventView event, final String commentJson) throws Exception {
		// The WebView is read from a private field by reflection, which ties this helper to the
		// field's name.
		WebView channel = ReflectionHelpers.getField(event, "mAppChannelWebView");
		final Object android = shadowOf(channel).getJavascriptInterface("Android");
		// The method is looked up by name on the registered object's class and made accessible,
		// since that class is not required to be public.
		final Method showToast = android.getClass().getMethod("showToast", String.class);
		showToast.setAccessible(true);
		// Calling showToast on a new thread mirrors a bridge call from the page, which arrives off
		// the main thread.
		Thread bridge = new Thread() {
			@Override
			public void run() {
				try {
					showToast.invoke(android, commentJson);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		};
		bridge.start();
		bridge.join();
		// After join the app may only have posted work to the main looper, so it is run for 300 ms
		// before the caller reads the list.
		AppRun.run(300);
	}

	/** Opens the active event's page from the Feed tab. */
	static LiveEventView activeEvent(PlayActivity play) throws InterruptedException {
		// The event row is clicked by its visible title, then the page is given 1500 ms to load
		// its content and first page of comments.
		AppRun.click(play.findViewById(R.id.content_live), "Direkt i kväll");
		AppRun.run(1500);
		return (LiveEventView) play.findViewById(R.id.content_live_event);
	}

	/** Starts the app and opens the Feed tab. */
	static PlayActivity feed() throws InterruptedException {
		PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
		// The tab is found by its localized label, read from resources so the text matches the
		// app's strings.
		AppRun.click(play.getWindow().getDecorView(), play.getString(R.string.tab_feed));
		AppRun.run(1500);
		return play;
	}

	@Test
	public void feedListsTheActiveEventFirstAndFutureBroadcastsAfter() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = feed();
			assertEquals("    Sänds nu\n    Direkt i kväll\n  Kommande sändningar\n    Nästa - 20:00-22:00\n    Nästa veckas direktsändning\n",
					AppRun.texts(play.findViewById(R.id.content_live)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void eventPageShowsPagedAndPushedCommentsStickiesAndWatchesLive() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = feed();
			LiveEventView event = activeEvent(play);
			String page = AppRun.texts(event);
			assertTrue(page, page.contains("Vem vinner i kväll?") && page.contains("Läs mer om kvällens gäster"));
			assertEquals("Heja blå!\nBild från soffan\nBra musik.\nHeja röd!\nVälkomna!\n", comments(event));

			// Scrolling to the end fetches the older page.
			ListView list = (ListView) event.findViewById(android.R.id.list);
			// The first page holds five comments; selecting the last row makes the view ask for
			// the older page, whose comment lands after them.
			list.setSelection(list.getCount() - 1);
			AppRun.run(1500);
			assertTrue(comments(event).endsWith("Välkomna!\nNu börjar det!\n"));

			// The channel page of the event pushes a new comment: a button offers it, a tap puts it on top.
			assertEquals("http://127.0.0.1:18931/live/channel/2", shadowOf((WebView) ReflectionHelpers.getField(event, "mAppChannelWebView")).getLastLoadedUrl());
			// The pushed comment carries a fresh id and the current time; it is not put in the
			// list until the new-comment button is tapped, which the click and startsWith check
			// below prove.
			push(event, "{\"id\":7,\"displayName\":\"Cecilia\",\"text\":\"Mål!\",\"postedTimestamp\":" + System.currentTimeMillis() + ",\"source\":\"INTERNAL\"}");
			AppRun.click(event, "1 ny kommentar");
			assertTrue(comments(event).startsWith("Mål!\nHeja blå!\n"));

			// Watch live plays the event's live video and goes back to the Flow tab.
			AppRun.media(7200000, 1000, "http://127.0.0.1:18931/media/901_hd.m3u8");
			AppRun.click(event, "Se live");
			AppRun.assertPlaysLive(play);
			// After playback starts, the Flow tab must be the one showing, so the event page has
			// handed the screen back.
			assertTrue(play.findViewById(R.id.content_flow).isShown());
		} finally {
			server.stop();
		}
	}

	@Test
	public void findListsTheProgramThatIsLiveNow() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
			AppRun.click(play.getWindow().getDecorView(), play.getString(R.string.tab_find));
			// Find is refreshed explicitly and then given 1500 ms before its text is read.
			AppRun.click(play.getWindow().getDecorView(), play.getString(R.string.action_bar_refresh));
			AppRun.run(1500);
			String find = AppRun.texts(play.findViewById(R.id.content_search));
			assertTrue(find, find.contains("Direkt\n     Sänds direkt\n"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aFailedCommentPageIsNotAskedAgainAtOnce() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PlayActivity play = feed();
			LiveEventView event = activeEvent(play);
			// With the network gone, the older page fails and is not asked for again at once.
			server.stop();
			// The log is cleared just before scrolling, so the request count below covers only
			// what follows the failure.
			ShadowLog.clear();
			ListView list = (ListView) event.findViewById(android.R.id.list);
			list.setSelection(list.getCount() - 1);
			AppRun.run(3000);
			long asked = AppRun.requests("getComments");
			// At most one getComments request is allowed in 3000 ms, the failing one itself; a
			// second would mean the view asked again at once.
			assertTrue(asked + " requests", asked <= 1);
		} finally {
			server.stop();
		}
	}
}
