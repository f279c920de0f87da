/*
 * Describes what can play next: a room with its background image and video placement, plus a list
 * of candidate videos, each tagged with a relation string. Jackson fills every annotated field
 * directly, using the field name as the JSON key, and the nested classes are read the same way.
 * Only getters are exposed, so the objects are read-only after parsing.
 */
package se.evtetra.api.model.response.flow;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.Video;

/**
 * Next video options
 */
public class Next {

	@JsonProperty
	private Room room;

	@JsonProperty
	private List<Option> options;

	protected Next() {}

	//////////////////////// getters

	public Room getRoom() {
		return room;
	}

	/**
	 * Null when the JSON has no options key.
	 */
	public List<Option> getOptions() {
		return options;
	}

	//////////////////////// inners

	/**
	 * Next video option
	 */
	public static class Option {

		/**
		 * Label linking this option to its video, passed through as received.
		 */
		@JsonProperty
		private String relation;

		@JsonProperty
		private Video video;

		protected Option() {}

		//////////////////////// getters

		public String getRelation() {
			return relation;
		}

		public Video getVideo() {
			return video;
		}

	}

	/**
	 * Room data
	 */
	public static class Room {

		/**
		 * Numeric room id; reads as 0 when the JSON omits it.
		 */
		@JsonProperty
		private long id;

		@JsonProperty
		private String backgroundImage;

		@JsonProperty
		private VideoPlacement videoPlacement;

		protected Room() {}

		//////////////////////// getters

		public long getId() {
			return id;
		}

		public String getBackgroundImage() {
			return backgroundImage;
		}

		public VideoPlacement getVideoPlacement() {
			return videoPlacement;
		}

		//////////////////////// inners

		public static class VideoPlacement {

			/**
			 * Each placement value is a float that stays 0 when absent, so a missing scale or
			 * alpha reads as 0.
			 */
			@JsonProperty
			private float xPosition;

			@JsonProperty
			private float yPosition;

			@JsonProperty
			private float xScale;

			@JsonProperty
			private float yScale;

			@JsonProperty
			private float fieldOfView;

			@JsonProperty
			private float xRotation;

			@JsonProperty
			private float yRotation;

			@JsonProperty
			private float zRotation;

			@JsonProperty
			private float alpha;

			@JsonProperty
			private float blur;

			protected VideoPlacement() {}

			//////////////////////// getters

			public float getxPosition() {
				return xPosition;
			}

			public float getyPosition() {
				return yPosition;
			}

			public float getxScale() {
				return xScale;
			}

			public float getyScale() {
				return yScale;
			}

			public float getFieldOfView() {
				return fieldOfView;
			}

			public float getxRotation() {
				return xRotation;
			}

			public float getyRotation() {
				return yRotation;
			}

			public float getzRotation() {
				return zRotation;
			}

			public float getAlpha() {
				return alpha;
			}

			public float getBlur() {
				return blur;
			}

		}

	}

}
