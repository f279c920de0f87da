/*
 * Turns a VAST ad response into a flat list of Ad objects. AdListDeserialier reads the whole
 * document into the VASTContainer tree, then builds one Ad per VAST Ad element, numbering them
 * from 1 in document order. Each Ad copies its values out of the tree in the constructor and keeps
 * no reference to it, so a missing or malformed part leaves only that value null, empty or 0.
 */
package se.evtetra.api.model.response.ads.videoplaza;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

import se.evtetra.util.Time;

public final class Ad implements Serializable {

	private static final long serialVersionUID = 975336924652104927L;

	private final String error, clickThrough, id, customaid, cid, gid;
	private final long duration;
	private final int positionInRoll;
	private final List<String> impressions = new ArrayList<String>();
	private final List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
	private final Map<String, String> trackingEvents = new LinkedHashMap<String, String>();

	/**
	 * Apart from id, every value is read through a chain of nested fields inside its own try, so a
	 * null link or empty list affects only that value. Only the first Extension and the first
	 * Creative are read.
	 */
	Ad(VASTContainer.VASTInner.VASTAd vastAd, int positionInRoll) {
		id = vastAd.id;
		this.positionInRoll = positionInRoll;

		String tmp;

		try {
			tmp = vastAd.InLine.Extensions.Extension.get(0).AdInfo.customaid;
		} catch (Exception e) {
			tmp = null;
		}

		customaid = tmp;

		try {
			tmp = vastAd.InLine.Extensions.Extension.get(0).AdInfo.cid;
		} catch (Exception e) {
			tmp = null;
		}

		cid = tmp;

		try {
			tmp = vastAd.InLine.Extensions.Extension.get(0).AdInfo.gid;
		} catch (Exception e) {
			tmp = null;
		}

		gid = tmp;

		try {
			tmp = vastAd.InLine.Error;
		} catch (Exception e) {
			tmp = null;
		}

		error = tmp;

		try {
			// A null Impression list makes addAll throw, and the list simply stays empty.
			impressions.addAll(vastAd.InLine.Impression);
		} catch (Exception e) {
		}

		try {
			mediaFiles
					.addAll(vastAd.InLine.Creatives.Creative.get(0).Linear.MediaFiles.MediaFile);
		} catch (Exception e) {
		}

		try {
			// The LinkedHashMap keeps document order; a repeated event name keeps its first
			// position but the last content.
			for (VASTContainer.VASTInner.VASTAd.VASTInLine.VASTCreatives.VASTCreative.VASTLinear.VASTTrackingEvents.VASTTracking tracking : vastAd.InLine.Creatives.Creative.get(
					0).Linear.TrackingEvents.Tracking) {
				trackingEvents.put(tracking.event, tracking.content);
			}
		} catch (Exception e) {
		}

		try {
			tmp = vastAd.InLine.Creatives.Creative.get(0).Linear.VideoClicks.ClickThrough
					.get(0);
		} catch (Exception e) {
			tmp = null;
		}

		clickThrough = tmp;

		long tmpDuration = 0;

		try {
			String durationString = vastAd.InLine.Creatives.Creative.get(0).Linear.Duration;

			// A value without a fraction gets one: "00:00:15" becomes "00:00:15.000" before
			// parsing. The getTime() of the parsed Date is stored, and any failure leaves the
			// duration at 0.
			if (!durationString.contains(".")) {
				durationString += ".000";
			}

			// The format is shared, and ads are read on several request threads at once.
			synchronized (Time.SIMPLE_FORMAT) {
				tmpDuration = Time.SIMPLE_FORMAT.parse(durationString).getTime();
			}
		} catch (Exception e) {
		}

		duration = tmpDuration;
	}

	public String getId() {
		return id;
	}

	public String getCustomaid() {
		return customaid;
	}

	public String getCid() {
		return cid;
	}

	public String getGid() {
		return gid;
	}

	public String getError() {
		return error;
	}

	public int getPositionInRoll() {
		return positionInRoll;
	}

	public List<String> getImpressions() {
		return impressions;
	}

	public List<MediaFile> getMediaFiles() {
		return mediaFiles;
	}

	public Map<String, String> getTrackingEvents() {
		return trackingEvents;
	}

	public String getClickThrough() {
		return clickThrough;
	}

	public long getDuration() {
		return duration;
	}

	@JsonDeserialize(using = AdListDeserialier.class)
	public static class ListAds extends ArrayList<Ad> {

		private static final long serialVersionUID = 6353317886719924347L;

		/**
		 * Empty {@link ListAds}.
		 */
		public static final ListAds NONE = new ListAds(0);

		ListAds() {
			super();
		}

		private ListAds(int size) {
			super(size);
		}
	}

	public static final class AdListDeserialier extends
			JsonDeserializer<ListAds> {
		@Override
		public ListAds deserialize(JsonParser jp, DeserializationContext ctxt)
				throws IOException, JsonProcessingException {
			// Created first so that every exit, including a caught failure, returns a list; a
			// failure partway returns the ads added so far.
			ListAds ads = new ListAds();

			try {
				VASTContainer container = jp.readValueAs(VASTContainer.class);
				VASTContainer.VASTInner vast;
				List<VASTContainer.VASTInner.VASTAd> list;
				// Positions count from 1, so three ads get 1, 2 and 3.
				int position = 1;

				// A missing container, VAST element or Ad list falls through to the empty list.
				if (container != null && (vast = container.VAST) != null
						&& (list = vast.Ad) != null) {
					for (VASTContainer.VASTInner.VASTAd ad : list) {
						ads.add(new Ad(ad, position++));
					}
					
					return ads;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ads;
		}
	}

}
