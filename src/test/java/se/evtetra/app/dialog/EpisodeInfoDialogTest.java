/*
 * Builds an EpisodeInfoDialog for JSON videos parsed by the app's Mapper and checks the
 * not-available reason and which containers show. A premium video asks for premium and shows the
 * premium info. A video with no streams lists the server's reasons, one per dash-prefixed line,
 * and hides both the watch button and the premium info.
 */
package se.evtetra.app.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.evtetra.R;
import se.evtetra.api.json.Mapper;
import se.evtetra.api.model.Video;

/** Whether the episode info offers to watch, and why not, for a user who is not a subscriber. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeInfoDialogTest {

	/**
	 * Wraps the given JSON fields in a fixed video 5 of program 8, so each test states only the
	 * fields that matter.
	 */
	private static EpisodeInfoDialog dialogFor(String video) throws Exception {
		EpisodeInfoDialog dialog = new EpisodeInfoDialog(Robolectric.buildActivity(Activity.class).setup().get(), false);
		// The fragment is spliced in after the program object, so it must be comma-free at its end
		// and valid JSON members.
		dialog.updateEpisodeInfo(Mapper.INSTANCE.get().readValue("{\"id\": 5, \"title\": \"Del 1\", \"program\": {\"id\": 8, \"name\": \"Resan\"}, " + video + "}", Video.class));
		return dialog;
	}

	/**
	 * One playable SD MP4 stream, so the premium case cannot be explained by a lack of streams.
	 */
	private static final String STREAMS = "\"streams\": [{\"source\": \"http://127.0.0.1/media/5.mp4\", \"format\": \"MP4\", \"quality\": \"SD\"}]";

	@Test
	public void premiumVideoWithStreamsAsksForPremium() throws Exception {
		// The premium reason wins even though a stream is present.
		EpisodeInfoDialog dialog = dialogFor("\"premium\": true, " + STREAMS);
		assertEquals("Videon kräver premium", ((TextView) dialog.findViewById(R.id.txt_video_not_available_reason)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_episode_view_container).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.premium_info_container).getVisibility());
	}

	@Test
	public void videoWithoutStreamsListsTheServersReasons() throws Exception {
		EpisodeInfoDialog dialog = dialogFor("\"streams\": [], \"reasonsForNoStreams\": [\"Visas inte utomlands.\", \"Rättigheterna har gått ut.\"]");
		// Two reasons give two lines in server order, joined by a newline with none after the
		// last.
		assertEquals("- Visas inte utomlands.\n- Rättigheterna har gått ut.", ((TextView) dialog.findViewById(R.id.txt_video_not_available_reason)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_episode_view_container).getVisibility());
		// Without premium the premium info stays hidden even though nothing can be watched.
		assertEquals(View.GONE, dialog.findViewById(R.id.premium_info_container).getVisibility());
	}
}
