/*
 * Jackson binding tree for a VAST ad document: nested static classes mirror the element nesting
 * from VAST down to MediaFile, Tracking, ClickThrough and AdInfo. Fields are package-private so Ad
 * and its deserializer in this package can walk the tree directly; nothing here checks presence,
 * so any level may be null.
 */
package se.evtetra.api.model.response.ads.videoplaza;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public final class VASTContainer {

	/**
	 * Field names are the JSON keys as written, capitals included; renaming one stops Jackson from
	 * filling it.
	 */
	@JsonProperty
	VASTInner VAST;

	private VASTContainer() {
	}

	static class VASTInner {

		@JsonProperty
		List<VASTAd> Ad;

		// <Ad>
		static class VASTAd {

			@JsonProperty
			String id;

			@JsonProperty
			VASTInLine InLine;

			// <InLine>
			static class VASTInLine {

				@JsonProperty
				String AdSystem;

				@JsonProperty
				String AdTitle;

				@JsonProperty
				List<String> Impression;

				@JsonProperty
				VASTCreatives Creatives;

				@JsonProperty
				String Error;

				@JsonProperty
				VASTExtensions Extensions;

				// <Creatives>
				static class VASTCreatives {

					/**
					 * Ad reads only the first entry of this list.
					 */
					@JsonProperty
					List<VASTCreative> Creative;

					// <Creative>
					static class VASTCreative {

						// <Linear>
						static class VASTLinear {

							// <MediaFiles>
							static class VASTMediaFiles {

								@JsonProperty
								List<MediaFile> MediaFile;
							}

							@JsonProperty
							VASTMediaFiles MediaFiles;

							// <TrackingEvents>
							static class VASTTrackingEvents {

								// <Tracking>
								static class VASTTracking {

									/**
									 * Each pair becomes one entry in Ad's tracking map, event as
									 * key and content as value.
									 */
									@JsonProperty
									String event, content;
								}

								@JsonProperty
								List<VASTTracking> Tracking;
							}

							@JsonProperty
							VASTTrackingEvents TrackingEvents;

							/**
							 * Left as text; Ad parses it, with 0 on failure.
							 */
							@JsonProperty
							String Duration;

							// <VideoClicks>
							static class VASTVideoClicks {

								@JsonProperty
								List<String> ClickThrough;
							}

							@JsonProperty
							VASTVideoClicks VideoClicks;
						}

						@JsonProperty
						VASTLinear Linear;
					}
				}

				// <Extensions>
				static class VASTExtensions {

					// <Extension>
					static class VASTExtension {

						// <AdInfo>
						static class VASTAdInfo {

							/**
							 * Ad copies customaid, cid and gid from the first Extension's AdInfo.
							 */
							@JsonProperty
							String customaid;
							
							@JsonProperty
							String cid;
							
							@JsonProperty
							String gid;

							@JsonProperty
							String exclusive;

							@JsonProperty
							String variant;

							@JsonProperty
							String format;
						}

						@JsonProperty
						String name, type;

						@JsonProperty
						VASTAdInfo AdInfo;

					}

					@JsonProperty
					List<VASTExtension> Extension;
				}
			}
		}
	}

}
