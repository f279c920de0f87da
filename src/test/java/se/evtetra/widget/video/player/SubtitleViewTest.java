/*
 * Checks that SubtitleView.COMPARATOR lets Collections.binarySearch find the cue covering a
 * position in millis, counting both its start and end as inside, and miss before, between and
 * after the cues.
 */
package se.evtetra.widget.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evtetra.api.json.Mapper;
import se.evtetra.api.model.response.subtitles.Subtitles;

@RunWith(RobolectricTestRunner.class)
public class SubtitleViewTest {

	/**
	 * Binary search needs the cues in start order, as the JSON gives them; a negative index means
	 * no cue covers millis and gives null.
	 */
	private static String at(Subtitles subtitles, int millis) {
		int i = Collections.binarySearch(subtitles, millis, SubtitleView.COMPARATOR);
		return i >= 0 ? subtitles.get(i).getText() : null;
	}

	@Test
	public void theSubtitleCoveringThePositionIsFoundWithBothEndsIncluded() throws Exception {
		Subtitles subtitles = Mapper.INSTANCE.get().readValue("[{\"startMillis\":1000,\"endMillis\":3999,\"text\":\"a\"},"
				+ "{\"startMillis\":4000,\"endMillis\":7999,\"text\":\"b\"},{\"startMillis\":9000,\"endMillis\":9999,\"text\":\"c\"}]", Subtitles.class);
		assertNull(at(subtitles, 999));
		assertEquals("a", at(subtitles, 1000));
		assertEquals("a", at(subtitles, 3999));
		assertEquals("b", at(subtitles, 4000));
		// 8500 falls in the gap between b's end at 7999 and c's start at 9000.
		assertNull(at(subtitles, 8500));
		assertEquals("c", at(subtitles, 9999));
		assertNull(at(subtitles, 10000));
	}
}
