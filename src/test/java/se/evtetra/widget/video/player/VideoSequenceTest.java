/*
 * Checks where seeks across the midroll cue at 600000 ms land in a VideoSequence for video 103,
 * first in a fresh sequence and then in one played past the midroll. The local ApiServer must be
 * running before the video is fetched, and it is stopped in finally.
 */
package se.evtetra.widget.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.model.Video;
import se.evtetra.app.PlayApplication;
import standin.ApiServer;

/** Midroll rules: a forward seek over the cue point stops at its ads when short or when the chunk was half watched. */
@RunWith(RobolectricTestRunner.class)
public class VideoSequenceTest {

	@Test
	public void aSkippedMidrollPlaysAfterAShortSeekOrAHalfWatchedChunkButNeverBackwards() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			// Video 103: no preroll, a midroll at 10 minutes.
			Video video = Communicator.getVideo(PlayApplication.getInstance(), 103, null).get(10, TimeUnit.SECONDS);
			VideoSequence sequence = new VideoSequence(video);
			assertEquals(1, sequence.getSegmentsListFuture(2).get(10, TimeUnit.SECONDS).size());
			assertEquals(0, sequence.next().getOffsetMillis());

			// Nothing is tracked as watched yet, so this long jump over the cue skips the midroll
			// and lands in the main chunk at 600000.
			VideoSegment landed = sequence.seek(100000, 700000);
			assertTrue(landed.isMainStream());
			assertEquals(600000, landed.getOffsetMillis());
			assertEquals(0, sequence.seek(700000, 100000).getOffsetMillis());
			// A 20 s jump across the cue counts as short, so it stops at the midroll.
			assertFalse(sequence.seek(590000, 610000).isMainStream());

			assertEquals(0, sequence.seek(610000, 300000).getOffsetMillis());
			// 300000 ms is half of the 600000 ms first chunk, so from here even the long jump
			// stops at the ads.
			sequence.trackPlaybackTimeMillis(300000);
			assertFalse(sequence.seek(300000, 900000).isMainStream());

			// Played through the first chunk and the midroll, a seek back lands in the first chunk again.
			VideoSequence played = new VideoSequence(video);
			played.getSegmentsListFuture(2).get(10, TimeUnit.SECONDS);
			played.next();
			played.next();
			// The third segment: the first chunk, then the midroll, then the main stream again
			// from 600000.
			assertEquals(600000, played.next().getOffsetMillis());
			assertEquals(0, played.seek(700000, 100000).getOffsetMillis());
		} finally {
			server.stop();
		}
	}
}
