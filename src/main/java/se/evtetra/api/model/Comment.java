/*
 * Jackson-bound data holder for one comment. Each annotated field maps to the JSON property of the
 * same name and is exposed through a getter, with no setters. The SOURCE_ constants are values
 * callers can compare getSource() against; source itself is a free string and is never checked
 * against them here. Missing numeric fields stay 0, missing booleans false and missing strings
 * null.
 */
package se.evtetra.api.model;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.response.comment.AdditionalData;

public class Comment {
    public static final String SOURCE_FACEBOOK = "FACEBOOK";
    public static final String SOURCE_TWITTER = "TWITTER";
    public static final String SOURCE_INSTAGRAM = "INSTAGRAM";
    public static final String SOURCE_INTERNAL = "INTERNAL";

    @JsonProperty
    private long id;

    @JsonProperty
    private String displayName;

    @JsonProperty
    private String text;

    /**
     * Both time fields are stored exactly as sent; neither is derived from the other in this
     * class.
     */
    @JsonProperty
    private long relativeTimeInSeconds;

    @JsonProperty
    private long postedTimestamp;

    @JsonProperty
    private String source;

    @JsonProperty
    private String sourceName;

    /**
     * Stays false when the property is missing, so absent and explicit false look the same.
     */
    @JsonProperty
    private boolean fromChannelRepresentative;

    @JsonProperty
    private String facebookId;

    @JsonProperty
    private String videoTitle;

    @JsonProperty
    private long videoId;

    @JsonProperty
    private long programId;

    /**
     * Filled only from a JSON key spelled exactly videoSeasong, matching the field name.
     */
    @JsonProperty
    private int videoSeasong;

    @JsonProperty
    private int videoEpisode;

    /**
     * Nested object decoded as AdditionalData; stays null when the property is absent.
     */
    @JsonProperty
    private AdditionalData additionalData;

    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getText() {
        return text;
    }

    public long getRelativeTimeInSeconds() {
        return relativeTimeInSeconds;
    }

    public long getPostedTimestamp() {
        return postedTimestamp;
    }

    public String getSource() {
        return source;
    }

    public String getSourceName() {
        return sourceName;
    }

    public boolean isFromChannelRepresentative() {
        return fromChannelRepresentative;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public long getVideoId() {
        return videoId;
    }

    public long getProgramId() {
        return programId;
    }

    public int getVideoSeasong() {
        return videoSeasong;
    }

    public int getVideoEpisode() {
        return videoEpisode;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }
}
