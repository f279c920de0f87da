/*
 * Places a ProgramView in an activity window and feeds it programs parsed from JSON while
 * ApiServer answers their season and live requests. Switching program must rebuild the pager's
 * season pages for the new program, even after paging away on the old one. The watch button shows
 * only when there is a playable episode or a live broadcast.
 */
package se.evtetra.content.find;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.api.json.Mapper;
import se.evtetra.api.model.Program;
import se.evtetra.api.model.Video;
import se.evtetra.content.program.SeasonEpisodesListView;
import se.evtetra.manager.LiveStreamManager;
import standin.ApiServer;

/** A program's page: its season pages and its watch button. */
@RunWith(RobolectricTestRunner.class)
public class ProgramViewTest {

	private static ProgramView shownProgramView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgramView view = new ProgramView(activity);
		// Set as the content view so the view is attached and laid out, and the pager's page
		// children can be reached with getChildAt.
		activity.setContentView(view);
		return view;
	}

	private static Program program(String json) throws Exception {
		return Mapper.INSTANCE.get().readValue(json, Program.class);
	}

	@Test
	public void anotherProgramReplacesTheSeasonPagesOfTheFirst() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			ProgramView view = shownProgramView();
			ViewPager pager = (ViewPager) view.findViewById(R.id.view_pager);
			view.setProgram(program("{\"id\": 7, \"name\": \"Kvällsmagasinet\"}"));
			AppRun.run(500);
			// Page 2 of the first program is selected so that the switch happens with the pager
			// away from its first page.
			pager.setCurrentItem(2);
			AppRun.run(500);
			view.setProgram(program("{\"id\": 8, \"name\": \"Resan\"}"));
			AppRun.run(1000);
			// Two season pages for the new program, whatever the first program had.
			assertEquals(2, pager.getAdapter().getCount());
			pager.setCurrentItem(1);
			AppRun.run(500);
			// Child 1 is read after page 1 is selected. Its adapter must hold the new program's
			// episodes, not ones left from the first program.
			ListAdapter episodes = ((SeasonEpisodesListView) pager.getChildAt(1)).getAdapter();
			assertEquals(2, episodes.getCount());
			assertEquals("Resan", ((Video) episodes.getItem(0)).getProgram().getName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void watchButtonNeedsAnEpisodeOrTheLiveBroadcast() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			ProgramView view = shownProgramView();
			// Zero playable mobile episodes and no live video, so the button must stay hidden.
			view.setProgram(program("{\"id\": 12, \"name\": \"Kommande\", \"playableMobileEpisodesCount\": 0}"));
			AppRun.run(300);
			TextView watch = (TextView) view.findViewById(R.id.btn_watch_latest_episode);
			assertEquals(View.GONE, watch.getVisibility());

			view.setProgram(program("{\"id\": 11, \"name\": \"Direkt\", \"playableMobileEpisodesCount\": 0}"));
			AppRun.run(1000);
			// The live lookup for program 11 left video 901 in LiveStreamManager, which is what
			// makes the button show despite zero episodes.
			assertEquals(901, LiveStreamManager.INSTANCE.getLastVideo().getId());
			assertEquals(View.VISIBLE, watch.getVisibility());
			// For the live case the button text names live viewing instead of the latest episode.
			assertEquals("Se direkt", watch.getText().toString());
		} finally {
			server.stop();
		}
	}
}
