/*
 * Starts the app on the local server and checks the two lists the first screen shows for the
 * current channel: the latest episodes, newest first, and the tips. After a pause and resume it
 * reads the same tips adapter again and expects the same first article. The server is stopped in
 * finally so the shared port is free for the next test.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.api.model.VideoArticle;
import se.evtetra.content.common.ListContentView;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	@Test
	public void startShowsTheLatestEpisodesAndTipsOfTheChannel() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			ActivityController<PlayActivity> controller = AppRun.launch(new Intent(Intent.ACTION_MAIN));
			PlayActivity play = controller.get();
			ListAdapter latest = ((ListContentView<?, ?>) play.findViewById(R.id.contentview_latest_episodes)).getAdapter();
			// More than one episode is required so that checking item 0 tests the order and not a
			// lone entry.
			assertTrue(latest.getCount() > 1);
			// The newest episode must be the second season of its program, so the list is not
			// simply in season order.
			Video newest = (Video) latest.getItem(0);
			assertEquals("Kvällsmagasinet", newest.getProgram().getName());
			assertEquals(2, newest.getSeasonNumber());
			ListAdapter tips = ((ListContentView<?, ?>) play.findViewById(R.id.contentview_tips)).getAdapter();
			assertEquals("Veckans tips", ((VideoArticle) tips.getItem(0)).getArticle().getTitle());
			// Leaving and coming back fills the lists again from their content.
			controller.pause().resume();
			AppRun.run(500);
			// The adapter fetched before the pause is read again, so this checks what it holds
			// after resume, not a new adapter.
			assertEquals("Veckans tips", ((VideoArticle) tips.getItem(0)).getArticle().getTitle());
		} finally {
			server.stop();
		}
	}
}
