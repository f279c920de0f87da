/*
 * Builds stream lists from short descriptions, parses them with the app's Mapper and checks which
 * one StreamChooser.chooseStream picks. The pick depends on the quality setting, the HD wish, the
 * format profile and DRM. StreamChooser and FormatProfile keep their settings between calls, so
 * each test sets the quality first.
 */
package se.evtetra.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evtetra.api.json.Mapper;
import se.evtetra.api.model.Video;
import se.evtetra.util.format.FormatProfile;

/** Stream choice by the format profile (MP4, HLS.*; DRM: WVM, HLS_DRM), the quality and HD. */
@RunWith(RobolectricTestRunner.class)
public class StreamChooserTest {

	/** Chooses among streams given as "format quality bitrate [drm]"; gives the chosen one in that form. */
	private static String choose(boolean hd, String... streams) throws Exception {
		StringBuilder json = new StringBuilder("[");
		for (String stream : streams) {
			// Each description doubles as the source URL, so the returned source names the chosen
			// stream directly. fields[0] is the format, [1] the quality and [2] the bitrate, and a
			// fourth field of any value marks DRM.
			String[] fields = stream.split(" ");
			// A comma goes before every entry but the first, which is detected by the builder
			// still holding only "[".
			json.append(json.length() > 1 ? "," : "").append("{\"source\":\"").append(stream).append("\",\"format\":\"").append(fields[0])
					.append("\",\"quality\":\"").append(fields[1]).append("\",\"bitrate\":").append(fields[2]).append(",\"drmProtected\":").append(fields.length > 3).append('}');
		}
		// The anonymous TypeReference keeps the List element type for Jackson, which erasure would
		// otherwise lose.
		List<Video.Stream> list = Mapper.INSTANCE.get().readValue(json.append(']').toString(), new TypeReference<List<Video.Stream>>() {});
		return StreamChooser.chooseStream(list, hd).getSource();
	}

	@Test
	public void theQualityPicksTheBitrateAmongHdOrElseSdStreams() throws Exception {
		StreamChooser.setQuality(StreamChooser.QUALITY_HIGH);
		// High quality with HD wanted picks the 1,500,000 HD stream over the 2,500,000 one, so
		// high does not mean the highest bitrate.
		assertEquals("MP4 HD 1500000", choose(true, "MP4 SD 800000", "MP4 HD 2500000", "MP4 HD 1500000"));
		// Without HD only the SD stream is considered.
		assertEquals("MP4 SD 800000", choose(false, "MP4 SD 800000", "MP4 HD 2500000", "MP4 HD 1500000"));
		// Nothing at or above the target: the closest below.
		assertEquals("MP4 SD 800000", choose(true, "MP4 SD 400000", "MP4 SD 800000"));
		StreamChooser.setQuality(StreamChooser.QUALITY_EXTRA_HIGH);
		// Extra high takes the 2,500,000 HD stream.
		assertEquals("MP4 HD 2500000", choose(true, "MP4 SD 800000", "MP4 HD 2500000", "MP4 HD 1500000"));
		StreamChooser.setQuality(StreamChooser.QUALITY_LOW);
		// Low takes the lowest of three SD bitrates, 400,000.
		assertEquals("MP4 SD 400000", choose(false, "MP4 SD 800000", "MP4 SD 400000", "MP4 SD 1500000"));
	}

	@Test
	public void theFormatProfileDecidesAndDrmComesAfterPlainStreams() throws Exception {
		StreamChooser.setQuality(StreamChooser.QUALITY_HIGH);
		// FLV is passed over for HLS_V4 despite its higher bitrate.
		assertEquals("HLS_V4 SD 800000", choose(false, "FLV SD 1500000", "HLS_V4 SD 800000"));
		// The chosen default format goes first.
		assertEquals("MP4 SD 800000", choose(false, "HLS SD 1500000", "MP4 SD 800000"));
		// Entry 1 of the profile's default format list becomes the default, after which HLS is
		// preferred to MP4. This stays set for the later checks in this test.
		FormatProfile.setFormatDefault(FormatProfile.selectProfile().getAvailableFormatsDefault().get(1));
		assertEquals("HLS SD 1500000", choose(false, "HLS SD 1500000", "MP4 SD 800000"));
		// An HD stream is wanted before a plain one, even a DRM one; without HD the plain one wins.
		assertEquals("WVM HD 2500000 drm", choose(true, "MP4 SD 800000", "WVM HD 2500000 drm"));
		// Equal bitrates and no HD wish: the plain MP4 wins over the DRM WVM.
		assertEquals("MP4 SD 800000", choose(false, "MP4 SD 800000", "WVM SD 800000 drm"));
		// No known format: the highest stream.
		assertEquals("FLV SD 900000", choose(false, "FLV SD 900000", "FLV SD 400000"));
	}
}
