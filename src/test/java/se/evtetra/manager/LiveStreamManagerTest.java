package se.evtetra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import se.evtetra.api.json.Mapper;
import se.evtetra.api.model.response.PlayableLiveVideo;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamManagerTest {

	static PlayableLiveVideo live(long videoId) throws Exception {
		return Mapper.INSTANCE.get().readValue("{\"refreshTimeoutMillis\":30000,\"video\":{\"id\":" + videoId + "}}", PlayableLiveVideo.class);
	}

	@Test
	public void anExpiredResultIsDroppedAndAnErrorMeansNothingIsLive() throws Exception {
		LiveStreamManager.INSTANCE.onResponse(null, live(901));
		assertEquals(901, LiveStreamManager.INSTANCE.getLastVideo().getId());
		PlayableLiveVideo late = live(902);
		ShadowSystemClock.advanceBy(Duration.ofMillis(30001));
		LiveStreamManager.INSTANCE.onResponse(null, late);
		assertEquals(901, LiveStreamManager.INSTANCE.getLastVideo().getId());
		LiveStreamManager.INSTANCE.onError(null, new Exception());
		assertNull(LiveStreamManager.INSTANCE.getLastVideo());
	}
}
