/*
 * Drives Communicator.User against a local ApiServer. It logs in and stores the auth token in
 * Communicator for all later calls. It then syncs two positions on one video and one position on
 * another. Every call blocks on its Future for at most 10 seconds.
 */
package se.evtetra.api.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evtetra.api.model.VideoInfo;
import se.evtetra.api.model.response.SyncResponse;
import standin.ApiServer;

/** The sync token: echoed, it keeps this player's sync; another one meets DOMINATION_ERROR as a response, not an error. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Passes the same value for both position arguments; the first sync of a playback passes null
	 * and takes its token from the response.
	 */
	private static SyncResponse sync(long videoId, long position, String token) throws Exception {
		return Communicator.User.sync(null, false, videoId, position, position, token).get(10, TimeUnit.SECONDS);
	}

	@Test
	public void theEchoedTokenKeepsTheSyncAndAnotherPlayerMeetsTheDomination() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			Communicator.setAuthToken(Communicator.User.login(null, "anna@example.com", "anna123").get(10, TimeUnit.SECONDS).getUserData().getAuth());
			SyncResponse first = sync(102, 5000, null);
			// Echoes the first token, moving the same playback from 5000 to 35000 ms.
			SyncResponse next = sync(102, 35000, first.getPlaybackToken());
			assertNull(next.getErrorCode());
			assertEquals(first.getPlaybackToken(), next.getPlaybackToken());

			// No token, and a second video, while the first playback still holds its token.
			SyncResponse other = sync(201, 1000, null);
			// getError stays false: the refusal arrives as a normal response with an error code,
			// not as a failed Future.
			assertFalse(other.getError());
			assertEquals("DOMINATION_ERROR", other.getErrorCode());
			assertEquals("Ditt konto spelar redan upp en video på en annan enhet.", other.getMessage());

			// The last video is still 102 at 35000, so the refused sync did not replace it.
			VideoInfo last = Communicator.User.getLastVideo(null).get(10, TimeUnit.SECONDS);
			assertEquals(102, last.getVideo().getId());
			assertEquals(35000, last.getPosition());
		} finally {
			server.stop();
		}
	}
}
