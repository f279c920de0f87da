/*
 * Reads ads through Videoplaza.INSTANCE from a local ApiServer. The first test fetches video 101
 * through Communicator, asks for its prerolls and checks the one parsed ad. The second shows that
 * a tracking URL answered with 204 fails the Future, with the response's status line as the
 * cause's message.
 */
package se.evtetra.api.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evtetra.api.model.Video;
import se.evtetra.api.model.response.ads.videoplaza.Ad;
import se.evtetra.app.PlayApplication;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class VideoplazaTest {

	@Test
	public void prerollVastIsReadIntoAds() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			Video video = Communicator.getVideo(PlayApplication.getInstance(), 101, null).get(10, TimeUnit.SECONDS);
			// The prerolls are requested for the fetched Video, so that fetch has to complete
			// first.
			Ad.ListAds ads = Videoplaza.INSTANCE.getPrerolls(video, null).get(10, TimeUnit.SECONDS);
			assertEquals(1, ads.size());
			Ad ad = ads.get(0);
			assertEquals(1, ad.getPositionInRoll());
			assertEquals(15000, ad.getDuration());
			assertEquals("http://127.0.0.1:18931/media/ad1.mp4", ad.getMediaFiles().get(0).getContent());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aTrackingAnswerWithoutABodyComesBackAsItsStatus() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			Videoplaza.INSTANCE.track("http://127.0.0.1:18931/track/impression?ad=1", null).get(10, TimeUnit.SECONDS);
			// Reached only if the Future completes normally, which a 204 answer must not do.
			fail("a 204 is not a 200");
		} catch (ExecutionException e) {
			// A 204 is not taken as success, so the status line itself becomes the error message.
			assertEquals("HTTP/1.1 204 No Content", e.getCause().getMessage());
		} finally {
			server.stop();
		}
	}
}
