/*
 * Drives LiveStreamManager's singleton directly and through ApiServer. A result that arrives after
 * its 30 s refresh timeout is dropped, and an error clears the last video. A request that failed
 * is made again on the next get.
 */
package se.evtetra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import se.evtetra.AppRun;
import se.evtetra.api.json.Mapper;
import se.evtetra.api.model.response.PlayableLiveVideo;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamManagerTest {

	static PlayableLiveVideo live(long videoId) throws Exception {
		// Each result claims to stay valid for 30,000 ms, the window the first test steps past.
		return Mapper.INSTANCE.get().readValue("{\"refreshTimeoutMillis\":30000,\"video\":{\"id\":" + videoId + "}}", PlayableLiveVideo.class);
	}

	@Test
	public void anExpiredResultIsDroppedAndAnErrorMeansNothingIsLive() throws Exception {
		// The null first argument is accepted; only the result is used here.
		LiveStreamManager.INSTANCE.onResponse(null, live(901));
		assertEquals(901, LiveStreamManager.INSTANCE.getLastVideo().getId());
		// Built before the clock moves 30,001 ms, one past its timeout, so onResponse receives it
		// already expired and 901 stays.
		PlayableLiveVideo late = live(902);
		ShadowSystemClock.advanceBy(Duration.ofMillis(30001));
		LiveStreamManager.INSTANCE.onResponse(null, late);
		assertEquals(901, LiveStreamManager.INSTANCE.getLastVideo().getId());
		// After an error nothing counts as live, so the last video is null.
		LiveStreamManager.INSTANCE.onError(null, new Exception());
		assertNull(LiveStreamManager.INSTANCE.getLastVideo());
	}

	@Test
	public void aFailedRequestIsAskedAgainAtTheNextGet() throws Exception {
		try {
			// No server is running, so the request fails and get throws ExecutionException within
			// the 10 s wait.
			LiveStreamManager.INSTANCE.get(10, TimeUnit.SECONDS);
			fail("no server");
		} catch (ExecutionException e) {
			// The network is gone for the first request.
		}
		// Run time is given before the server starts so that the failure has settled and the next
		// get has to ask again.
		AppRun.run(300);
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			assertEquals(901, LiveStreamManager.INSTANCE.get(10, TimeUnit.SECONDS).getId());
		} finally {
			server.stop();
		}
	}
}
