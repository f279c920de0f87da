/*
 * Data holder for a live event decoded by Jackson. Each annotated field takes the JSON property of
 * the same name, and getters expose the values read-only. Times arrive both as numeric timestamps
 * and as preformatted text. The nested liveStreamingParams is decoded as a full Video object.
 */
package se.evtetra.api.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class LiveEvent {

    @JsonProperty
    private int id;

    @JsonProperty
    private long startTimestamp;

    @JsonProperty
    private long endTimestamp;

    /**
     * Display text as supplied; it is not computed from startTimestamp or endTimestamp here.
     */
    @JsonProperty
    private String startTimeText;

    @JsonProperty
    private String endTimeText;

    /**
     * Taken as sent; this class never compares the timestamps with the clock to decide whether the
     * event is active.
     */
    @JsonProperty
    private boolean active;

    @JsonProperty
    private String title;

    @JsonProperty
    private String threadId;

    @JsonProperty
    private String whiteLogoUrl;

    @JsonProperty
    private String greyLogoUrl;

    @JsonProperty
    private String photoUrl;

    @JsonProperty
    private int episodeNumber;

    @JsonProperty
    private int seasonNumber;

    @JsonProperty
    private String twitterHashtag;

    @JsonProperty
    private String twitterUrl;

    @JsonProperty
    private String homepage;

    /**
     * Nested Video object; null when the event JSON has no liveStreamingParams.
     */
    @JsonProperty
    private Video liveStreamingParams;

    /**
     * Exists for Jackson's reflective creation; there are no setters, so all values come from
     * decoding.
     */
    protected LiveEvent() {

    }

    public int getId() {
        return id;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public String getStartTimeText() {
        return startTimeText;
    }

    public String getEndTimeText() {
        return endTimeText;
    }

    public boolean isActive() {
        return active;
    }

    public String getTitle() {
        return title;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getWhiteLogoUrl() {
        return whiteLogoUrl;
    }

    public String getGreyLogoUrl() {
        return greyLogoUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public String getTwitterHashtag() {
        return twitterHashtag;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getHomepage() {
        return homepage;
    }

    public Video getLiveStreamingParams() {
        return liveStreamingParams;
    }
}
