/*
 * Shows PollDialog for polls parsed from JSON and reads all its texts as one string. A closed poll
 * shows only percentages and a closed notice. A vote for an unknown poll that the server refuses
 * still ends in the results view with thanks.
 */
package se.evtetra.app.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.api.json.Mapper;
import se.evtetra.api.model.Sticky;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PollDialogTest {

	/**
	 * Each call builds its own Activity, so the two polls in the test do not share a window.
	 */
	static PollDialog show(String poll) throws Exception {
		PollDialog dialog = new PollDialog(Robolectric.buildActivity(Activity.class).setup().get(), Mapper.INSTANCE.get().readValue(poll, Sticky.class));
		dialog.show();
		return dialog;
	}

	@Test
	public void closedPollAndFailedVoteShowResultsOnly() throws Exception {
		PollDialog closed = show("{\"type\":\"poll\",\"pollId\":8,\"title\":\"Stängd\",\"closed\":true,\"options\":[{\"id\":1,\"text\":\"Ja\",\"result\":1},{\"id\":2,\"text\":\"Nej\",\"result\":2}]}");
		String texts = AppRun.texts(closed.getWindow().getDecorView());
		// Results 1 and 2 out of 3 give 33% and 66%, so percentages are cut down, not rounded.
		// (?s) lets \\s+ and \\s* span the line breaks between views.
		assertTrue(texts, texts.matches("(?s)\\s*Stängd\\s+Ja\\s+33%\\s+Nej\\s+66%\\s+Omröstningen är stängd\\s*"));
		assertFalse(closed.findViewById(R.id.btn_vote).isShown());
		// Option views use their option id as view id, so view 1 is the first option, disabled
		// because the poll is closed.
		assertFalse(closed.findViewById(1).isEnabled());

		// A vote the server refuses (an unknown poll) still counts as cast: the stored results stay, with thanks.
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			PollDialog open = show("{\"type\":\"poll\",\"pollId\":99,\"title\":\"Okänd\",\"options\":[{\"id\":1,\"text\":\"Ja\",\"result\":0},{\"id\":2,\"text\":\"Nej\",\"result\":0}]}");
			// Selects option 2 by its id before voting.
			open.findViewById(2).performClick();
			open.findViewById(R.id.btn_vote).performClick();
			AppRun.run(1000);
			texts = AppRun.texts(open.getWindow().getDecorView());
			// With no recorded votes each option shows 0% rather than failing on a zero total.
			assertTrue(texts, texts.matches("(?s)\\s*Okänd\\s+Ja\\s+0%\\s+Nej\\s+0%\\s+Tack för din röst!\\s*"));
			assertFalse(open.findViewById(R.id.btn_vote).isShown());
		} finally {
			server.stop();
		}
	}
}
