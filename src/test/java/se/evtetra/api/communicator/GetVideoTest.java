/*
 * Checks GetVideo.getVideo against a local ApiServer. The returned Future is still pending right
 * after the call and completes later while AppRun keeps the app running. A second call, for an id
 * the server does not have, must fail both the Future and the listener's onError. The test waits
 * for both because they need not finish in the same order.
 */
package se.evtetra.api.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evtetra.AppRun;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.exception.ApiException;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.Video;
import se.evtetra.app.PlayApplication;
import standin.ApiServer;

/** The player's video fetch: it leaves the main thread free, and a failure reaches both the caller and the listener. */
@RunWith(RobolectricTestRunner.class)
public class GetVideoTest {

	@Test
	public void theVideoComesInTheBackgroundAndAMissingOneFailsToCallerAndListener() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			Future<Video> video = GetVideo.getVideo(PlayApplication.getInstance(), 101, null);
			// Not done straight after the call, so the fetch did not finish on the calling thread.
			assertFalse(video.isDone());
			AppRun.runUntil(video::isDone);
			// The first call passes a null listener; its result is read from the Future alone.
			assertEquals(101, video.get().getId());

			// A one-element array, since the anonymous listener can only write through a final
			// reference.
			final Throwable[] error = new Throwable[1];
			Future<Video> missing = GetVideo.getVideo(PlayApplication.getInstance(), 999, new ResponseListener<Video>() {
				@Override
				public void onResponse(RequestFuture<?> request, Video response) {
				}

				@Override
				public void onError(RequestFuture<?> request, Throwable cause) {
					error[0] = cause;
				}
			});
			AppRun.runUntil(() -> missing.isDone() && error[0] != null);
			assertTrue(String.valueOf(error[0]), error[0] instanceof ApiException);
			try {
				missing.get();
				fail("no video 999");
			} catch (ExecutionException e) {
				// The ApiException sits two levels down: the ExecutionException wraps a cause,
				// which in turn wraps it.
				assertTrue(String.valueOf(e.getCause()), e.getCause().getCause() instanceof ApiException);
			}
		} finally {
			server.stop();
		}
	}
}
