/*
 * Picks a video stream and an ad media file whose bitrates best fit a quality setting. The
 * singleton reads four bitrate levels from resources and restores the saved quality; setQuality
 * changes and persists it along with the target bitrates. chooseStream tries format lists from the
 * selected FormatProfile, non-DRM before DRM and the HD tier before the non-HD tier when high
 * quality is requested, then falls back to the last sorted stream. chooseMediaFile compares
 * bitrates only, raising the quality one step on Wi-Fi.
 */
package se.evtetra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.evtetra.R;
import se.evtetra.api.model.Video.Stream;
import se.evtetra.api.model.Video.Stream.Quality;
import se.evtetra.api.model.response.ads.videoplaza.MediaFile;
import se.evtetra.util.format.FormatProfile;
import se.evtetra.util.format.FormatProfile.Format;
import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evrato.droidkit.util.Logger;

public enum StreamChooser {
	/**
	 * The single constant is built when the class initializes, reading resources and preferences
	 * through the application context.
	 */
	INSTANCE;

	public static final int QUALITY_LOW = 0;
	public static final int QUALITY_MEDIUM = 1;
	public static final int QUALITY_HIGH = 2;
	public static final int QUALITY_EXTRA_HIGH = 3;

	private final int mBitrateLow;
	private final int mBitrateMedium;
	private final int mBitrateHigh;
    private final int mBitrateExtraHigh;

	/**
	 * Holds whatever int setQuality received, even one outside the QUALITY_ constants; the target
	 * bitrates are derived from it.
	 */
	private int mQuality;
	private int mTargetStreamBitrate;
	private int mTargetAdBitrate;
	private SharedPreferences mPrefs;

	StreamChooser() {
		Context ctx = ApplicationContextHelper.getApplicationContextDontThrow();
		Resources res = ctx.getResources();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		mBitrateLow = res.getInteger(R.integer.video_bitrate_low);
		mBitrateMedium = res.getInteger(R.integer.video_bitrate_medium);
		mBitrateHigh = res.getInteger(R.integer.video_bitrate_high);
        mBitrateExtraHigh = res.getInteger(R.integer.video_bitrate_extra_high);

		// Defaults to QUALITY_HIGH when nothing is stored, and writes the value straight back to
		// preferences.
		setQualityInternal(mPrefs.getInt("video_quality", QUALITY_HIGH));
	}

	public static void setQuality(int quality) {
		INSTANCE.setQualityInternal(quality);
	}

	private void setQualityInternal(int quality) {
		mQuality = quality;
		// commit writes synchronously, so the value is stored before the target bitrates are set.
		mPrefs.edit().putInt("video_quality", quality).commit();
		switch(quality) {
			case QUALITY_LOW: {
				mTargetStreamBitrate = mBitrateLow;
				mTargetAdBitrate = mBitrateLow;
				break;
			}
			case QUALITY_MEDIUM: {
				mTargetStreamBitrate = mBitrateMedium;
				mTargetAdBitrate = mBitrateMedium;
				break;
			}
			case QUALITY_HIGH: {
				mTargetStreamBitrate = mBitrateHigh;
				mTargetAdBitrate = mBitrateHigh;
				break;
			}
            case QUALITY_EXTRA_HIGH: {
                mTargetStreamBitrate = mBitrateExtraHigh;
                mTargetAdBitrate = mBitrateExtraHigh;
                break;
            }
			// An unknown quality falls back to the low bitrate while mQuality keeps the value as
			// given.
			default: {
				mTargetStreamBitrate = mBitrateLow;
				mTargetAdBitrate = mBitrateLow;
			}
		}
	}

	private static int getBitrateForQuality(int quality) {
        // Clamps into the valid range, e.g. QUALITY_EXTRA_HIGH plus the Wi-Fi step (4) becomes 3.
        quality = Math.min(QUALITY_EXTRA_HIGH, Math.max(quality, QUALITY_LOW));

		switch(quality) {
			case QUALITY_LOW: {
				return INSTANCE.mBitrateLow;
			}
			case QUALITY_MEDIUM: {
				return INSTANCE.mBitrateMedium;
			}
			case QUALITY_HIGH: {
				return INSTANCE.mBitrateHigh;
			}
            case QUALITY_EXTRA_HIGH: {
                return INSTANCE.mBitrateExtraHigh;
            }
			default: {
				return INSTANCE.mBitrateLow;
			}
		}
	}

	public static Stream chooseStream(List<Stream> streams, boolean highQuality) {
		FormatProfile profile = FormatProfile.selectProfile();
		FormatProfile.Format targetDefault = profile.getTargetFormatDefault();
		FormatProfile.Format targetDrm = profile.getTargetFormatDRM();

		List<FormatProfile.Format> formats = new ArrayList<>();
		Stream stream = null;

		if (streams != null && !streams.isEmpty()) {
			// Sorts the caller's list in place using Stream's own ordering; the last-resort pick
			// below depends on that order.
			Collections.sort(streams);

			Util.testLog("chooseStream default");
			formats.addAll(profile.getAvailableFormatsDefault());
			// The profile's target format is put first so it is tried before the available ones.
			if (targetDefault != null)
				formats.add(0, targetDefault);

			stream = chooseStream(streams, formats, false, highQuality);

			if (stream == null) {
				Util.testLog("chooseStream drm");
				formats.clear();
				formats.addAll(profile.getAvailableFormatsDRM());
				if (targetDrm != null)
					formats.add(0, targetDrm);

				stream = chooseStream(streams, formats, true, highQuality);
			}

			// These retries run only for a high-quality request and repeat the default, then DRM,
			// lists with non-HD streams.
			if (stream == null && highQuality) {
				formats.clear();
				formats.addAll(profile.getAvailableFormatsDefault());
				if (targetDefault != null)
					formats.add(0, targetDefault);

				stream = chooseStream(streams, formats, false, false);
			}

			if (stream == null && highQuality) {
				formats.clear();
				formats.addAll(profile.getAvailableFormatsDRM());
				if (targetDrm != null)
					formats.add(0, targetDrm);

				stream = chooseStream(streams, formats, true, false);
			}

			if (stream == null) {
				// No format matched at all: take the last stream in sorted order.
				stream = streams.get(streams.size() - 1);
			}
		}

        if (stream != null)
            Util.testLog("   - chosen: "+ stream.getFormat() +", "+
                    stream.getBitrate() +", "+ stream.isDrmProtected());

		return stream;
	}

	/**
	 * A stream matches only if its DRM flag equals drm and it is HD exactly when hq is true; its
	 * format is then tested against the format's regex, or compared to the format id when there is
	 * no regex.
	 */
	private static final boolean matchStreamFormat(Stream stream, Format format, boolean drm, boolean hq) {
		if (stream.isDrmProtected() != drm)
			return false;

		if (stream.getQuality() == Quality.HD && !hq)
			return false;

		if (stream.getQuality() != Quality.HD && hq)
			return false;

		String regex = format.getMatchRegex();
		boolean match = false;
		if (regex != null) {
			try {
				String streamFormat = stream.getFormat();
				if (streamFormat != null) {
					match = streamFormat.matches(regex);
				}
			} catch (Exception e) {
				Logger.e(StreamChooser.class, "Failed to match stream with regular expression.", e);
			}
		} else {
			match = format.getId() != null && format.getId().equals(stream.getFormat());
		}
		return match;
	}

	// Prefers the lowest bitrate at or above the target, otherwise the one closest to the target.
	private static Stream chooseStream(List<Stream> streams, List<FormatProfile.Format> formats, boolean drm, boolean hq) {
		Stream bestStream = null,
                    secondStream = null;
		int targetBitrate = INSTANCE.mTargetStreamBitrate;

		// Formats are tried in list order, and the first format with any matching stream decides
		// the result; later formats are not looked at.
		for (FormatProfile.Format format : formats) {
			for (Stream s : streams) {
				if (matchStreamFormat(s, format, drm, hq)) {
					// Example with target 1500: matching bitrates 1200, 1800 and 2500 give 1800;
					// with only 1000 and 1200, the closer 1200 is returned.
					if (s.getBitrate() >= targetBitrate) {
						if (bestStream == null || s.getBitrate() < bestStream.getBitrate()) {
							bestStream = s;
						}
                    } else if (bestStream == null) {
                        if (secondStream == null || Math.abs(s.getBitrate() - targetBitrate) <
                                Math.abs(secondStream.getBitrate() - targetBitrate)) {
                            secondStream = s;
                        }
					}
				}
			}

			if (bestStream != null) {
				return bestStream;
            } else if (bestStream == null && secondStream != null) {
                return secondStream;
            }
		}

		// Reached only when no format matched any stream, so this returns null.
		return bestStream;
	}

	public static MediaFile chooseMediaFile(List<MediaFile> mediaFiles) {
        Context appContext = ApplicationContextHelper.getApplicationContextDontThrow();

        boolean useWifi = Util.isWifiConnectionAvailable(appContext);
        // On Wi-Fi the target is one level higher, e.g. QUALITY_MEDIUM uses the high bitrate.
        int quality = INSTANCE.mQuality + (useWifi ? 1 : 0);
		int targetBitrate = getBitrateForQuality(quality);
		MediaFile bestMedia = null;

		if (mediaFiles != null && !mediaFiles.isEmpty()) {
			Collections.sort(mediaFiles);

			// The first file in sorted order whose bitrate reaches the target wins; if none does,
			// the last file is used.
			for (MediaFile m : mediaFiles) {
				if (m.getBitrate() >= targetBitrate) {
					bestMedia = m;
					break;
				}
			}

			if (bestMedia == null) {
				bestMedia = mediaFiles.get(mediaFiles.size() - 1);
			}
		}

		return bestMedia;
	}

	public static int getQuality() {
		return INSTANCE.mQuality;
	}
}
