/*
 * Models one video as read from JSON by Jackson: its metadata, the program it belongs to, its
 * playable streams, ad parameters, and cue points and time events that carry popups. Fields are
 * injected through field-level @JsonProperty and read back through getters. On Video itself, only
 * the cue-point and time-event lists have setters. The type enum is decoded by a fallback enum
 * deserializer built from the shared Mapper's annotation introspector, and stream quality by its
 * own deserializer. Videos are equal when their ids match, and streams sort by bitrate and then by
 * quality.
 */
package se.evtetra.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

import se.evtetra.api.json.Mapper;
import se.evtetra.api.json.deser.FallbackEnumDeserializer;
import se.evtetra.api.json.deser.StreamQualityDeserializer;
import se.evtetra.util.RibbonedItem;

/**
 * isPremium and isPreview below implement RibbonedItem and answer from the premium and preview
 * fields.
 */
public class Video implements Serializable, RibbonedItem {

    private static final long serialVersionUID = -536779464438732459L;

    /**
     * Because the annotation sits on the enum type, every VideoType value Jackson reads goes
     * through VideoTypeDeserializer, not the default enum handling.
     */
    @JsonDeserialize(using = VideoTypeDeserializer.class)
    public enum VideoType {
        TVTV_EPISODE,
        WEB_EPISODE,

        PREVIEW_OF_TVTV_EPISODE,
        PREVIEW_OF_WEB_EPISODE,

        FOLLOWUP_TO_TVTV_EPISODE,
        FOLLOWUP_TO_WEB_EPISODE,

        SEGMENT_FROM_TVTV_EPISODE,
        SEGMENT_FROM_WEB_EPISODE,

        RELATED_TO_TVTV_EPISODE,
        RELATED_TO_WEB_EPISODE,
        RELATED_TO_PROGRAM,

        STANDALONE,

        CHANNEL_INTRO,

        SIMULCAST_OF_CHANNEL,
        SIMULCAST_OF_PROGRAM
    }

    /**
     * Jackson creates this deserializer through its no-arg constructor, which reads the annotation
     * introspector from Mapper.INSTANCE's deserialization configuration. Mapper.INSTANCE must
     * therefore be usable before any VideoType is deserialized. The third constructor argument is
     * passed as null.
     */
    private static class VideoTypeDeserializer extends FallbackEnumDeserializer<VideoType> {

        public VideoTypeDeserializer() {
            super(VideoType.class, Mapper.INSTANCE.get().getDeserializationConfig().getAnnotationIntrospector(), null);
        }
    }

    @JsonProperty
    private AdParams adParams;

    @JsonProperty
    private int category;

    @JsonProperty
    private String comscoreStation;

    @JsonProperty
    private String description;

    @JsonProperty
    private String discussionThreadId;

    @JsonProperty
    private int episodeNumber;

    @JsonProperty
    private String episodeText;

    /**
     * This list can also be replaced after deserialization through setEventCuePoints.
     */
    @JsonProperty
    private List<CuePoint> eventCuePoints;

    @JsonProperty
    private boolean forGrownUps;

    @JsonProperty
    private boolean hasSubtitle;

    /**
     * id is the only field equals and hashCode look at.
     */
    @JsonProperty
    private long id;

    @JsonProperty
    private boolean isLive;

    @JsonProperty
    private long length;

    @JsonProperty
    private long liveEndTimestamp;

    @JsonProperty
    private long playableUntilTimestamp;

    @JsonProperty
    private String posterUrl;

    @JsonProperty
    private boolean premium;

    @JsonProperty
    private boolean preview;

    @JsonProperty
    private Program program;

    @JsonProperty
    private List<String> reasonsForNoStreams;

    @JsonProperty
    private int seasonNumber;

    @JsonProperty
    private boolean showPreroll;

    @JsonProperty
    private long shownOnTvDateTimestamp;

    @JsonProperty
    private String shownOnTvPrefix;

    @JsonProperty
    private String shownOnTvTime;

    @JsonProperty
    private long squeezePoint;

    /**
     * The list may be null or empty. hasStreams and hasHdStreams treat both cases as "no streams".
     */
    @JsonProperty
    private List<Stream> streams;

    @JsonProperty
    private List<TimeEvent> timeEvents;

    @JsonProperty
    private String title;

    @JsonProperty
    private VideoType type;

    @JsonProperty
    private String widevineEmmUrl;

    @JsonProperty
    private String widevinePortal;

    protected Video() {
        List<CuePoint> cuePoints = new ArrayList<CuePoint>();
        CuePoint cuePoint = new CuePoint();
        cuePoint.setPosition(1000);
        Video.Popup popup = new Video.Popup();
        popup.setButtonText("Button");
        popup.setText("text");
        popup.setInfoText("info");
        cuePoint.setPopup(popup);
        cuePoints.add(new CuePoint());
    }

    public long getId() {
        return id;
    }

    public VideoType getType() {
        return type;
    }

    public int getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getComscoreStation() {
        return comscoreStation;
    }

    public long getPlayableUntilTimestamp() {
        return playableUntilTimestamp;
    }

    public long getLength() {
        return length;
    }

    public long getShownOnTvDateTimestamp() {
        return shownOnTvDateTimestamp;
    }

    public String getShownOnTvPrefix() {
        return shownOnTvPrefix;
    }

    public String getShownOnTvTime() {
        return shownOnTvTime;
    }

    public Program getProgram() {
        return program;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public String getEpisodeText() {
        return episodeText;
    }

    public boolean isForGrownUps() {
        return forGrownUps;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public boolean hasSubtitle() {
        return hasSubtitle;
    }

    public String getDiscussionThreadId() {
        return discussionThreadId;
    }

    public long getSqueezePoint() {
        return squeezePoint;
    }

    public boolean isShowPreroll() {
        return showPreroll;
    }

    public List<Stream> getStreams() {
        return streams;
    }

    public AdParams getAdParams() {
        return adParams;
    }

    public List<String> getReasonsForNoStreams() {
        return reasonsForNoStreams;
    }

    /**
     * A null list counts the same as an empty one, so callers need no separate null check.
     */
    public boolean hasStreams() {
        List<Stream> streams = getStreams();
        return streams != null
                && !streams.isEmpty();
    }

    /**
     * Returns true at the first stream whose quality is HD. A null list, an empty list, or one
     * holding only SD streams gives false. A stream whose JSON omitted quality counts as SD
     * because of Stream's field default.
     */
    public boolean hasHdStreams() {
        List<Stream> streams = getStreams();

        if (streams == null || streams.isEmpty()) {
            return false;
        }

        Iterator<Stream> iterator = streams.iterator();
        while (iterator.hasNext()) {
            Stream stream = iterator.next();
            if (stream.getQuality() == Stream.Quality.HD) {
                return true;
            }
        }

        return false;
    }

    public boolean isLive() {
        return isLive;
    }

    @Override
    public boolean isPremium() {
        return premium;
    }

    /**
     * Equality uses the id alone. Two Video objects with the same id are equal even if their
     * titles, streams or other fields differ, so a newer copy matches an older one in sets and
     * maps.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Video && getId() == ((Video)o).getId();
    }

    @Override
    public int hashCode() {
        // From the id alone, as equals compares.
        return (int) (getId() ^ (getId() >>> 32));
    }

    public long getLiveEndTimestamp() {
        return liveEndTimestamp;
    }

    public String getWidevinePortal() {
        return widevinePortal;
    }

    public String getWidevineEmmUrl() {
        return widevineEmmUrl;
    }

    @Override
    public boolean isPreview() {
        return preview;
    }

    public List<CuePoint> getEventCuePoints() {
        return eventCuePoints;
    }

    /**
     * Stores the given list reference as it is. Later changes to that list show through
     * getEventCuePoints.
     */
    public void setEventCuePoints(List<CuePoint> cuePoints) {
        this.eventCuePoints = cuePoints;
    }

    public List<TimeEvent> getTimeEvents() {
        return timeEvents;
    }

    /**
     * Stores the given list reference as it is, without copying.
     */
    public void setTimeEvents(List<TimeEvent> timeEvents) {
        this.timeEvents = timeEvents;
    }

    ///////////////////
    // Inner classes //
    ///////////////////

    public static class AdParams implements Serializable {

        private static final long serialVersionUID = 7991097340312311526L;

        @JsonProperty
        private String accountName;

        /**
         * These positions are plain Long values, kept apart from Video's own list of CuePoint
         * objects.
         */
        @JsonProperty
        private List<Long> cuePoints;

        @JsonProperty
        private List<String> flags;

        @JsonProperty
        private String shares;

        @JsonProperty
        private List<String> tags;

        @JsonProperty
        private String vastUrlMidroll;

        @JsonProperty
        private String vastUrlPreroll;

        protected AdParams() {
        }

        public String getVastUrlPreroll() {
            return vastUrlPreroll;
        }

        public String getVastUrlMidroll() {
            return vastUrlMidroll;
        }

        public List<Long> getCuePoints() {
            return cuePoints;
        }

        public List<String> getTags() {
            return tags;
        }

        public List<String> getFlags() {
            return flags;
        }

        public String getShares() {
            return shares;
        }

        public String getAccountName() {
            return accountName;
        }
    }

    /**
     * Pairs a position with an optional popup. Unlike AdParams and Stream, it has public setters
     * and an implicit public constructor, so code can build it as well as read it from JSON.
     */
    public static class CuePoint implements Serializable {

        private static final long serialVersionUID = 7682535490170843321L;

        @JsonProperty
        private Popup popup;

        @JsonProperty
        private long position;

        public long getPosition() {
            return position;
        }

        public void setPosition(long position) {
            this.position = position;
        }

        public Popup getPopup() {
            return popup;
        }

        public void setPopup(Popup popup) {
            this.popup = popup;
        }
    }

    public static class Popup implements Serializable {

        private static final long serialVersionUID = -3783856472688073328L;

        public static final String LINK_ABSOLUTE = "link_absolute";
        public static final String LINK_ARTICLE = "Article";
        public static final String LINK_INFO = "StaticPage";
        public static final String LINK_PROGRAM = "Program";
        public static final String LINK_SEASON = "Season";
        public static final String LINK_VIDEO = "Video";
        public static final String LINK_VOTING = "VotingProgramInfo";

        @JsonProperty
        private String buttonText;

        @JsonProperty
        private String infoText;

        @JsonProperty
        private String linkId;

        @JsonProperty
        private String linkType;

        /**
         * programId and seasonNumber are held as Strings here, while Video's seasonNumber is an
         * int.
         */
        @JsonProperty("programId")
        private String programId;

        @JsonProperty("seasonNumber")
        private String seasonNumber;

        @JsonProperty
        private String text;

        /**
         * The Java name is url but the JSON name is linkUrl. getUrl and setUrl use the Java name.
         */
        @JsonProperty("linkUrl")
        private String url;

        public String getProgramId() {
            return programId;
        }

        public String getSeasonNumber() {
            return seasonNumber;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getInfoText() {
            return infoText;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getLinkType() {
            return linkType;
        }

        public void setLinkType(String linkType) {
            this.linkType = linkType;
        }

        public String getLinkId() {
            return linkId;
        }

        public void setLinkId(String linkId) {
            this.linkId = linkId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setInfoText(String infoText) {
            this.infoText = infoText;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }
    }

    public static class Stream implements Serializable, Comparable<Stream> {

        private static final long serialVersionUID = 7512554630995118911L;

        public enum Quality {SD, HD}

        @JsonProperty
        private int bitrate;

        @JsonProperty
        private boolean drmProtected;

        @JsonProperty
        private String format;

        @JsonProperty
        private String source;

        /**
         * The field starts as SD, so a stream whose JSON omits quality stays SD. A quality value
         * that is present goes through StreamQualityDeserializer.
         */
        @JsonProperty
        @JsonDeserialize(using = StreamQualityDeserializer.class)
        private Quality quality = Quality.SD;

        protected Stream() {
        }

        public int getBitrate() {
            return bitrate;
        }

        public String getSource() {
            return source;
        }

        public boolean isDrmProtected() {
            return drmProtected;
        }

        public String getFormat() {
            return format;
        }

        public Quality getQuality() {
            return quality;
        }

        /**
         * Higher bitrate sorts later. Equal bitrates fall back to Quality's declaration order,
         * with SD before HD. For example, 1200 against 800 gives 1, 800 SD against 800 HD gives
         * -1, and 800 HD against 800 HD gives 0. Comparing with > and < instead of subtracting
         * keeps the result correct for any pair of int bitrates.
         */
        @Override
        public int compareTo(Stream another) {
            int lhs = bitrate, rhs = another.getBitrate();
            return lhs > rhs
                    ? 1
                    : lhs < rhs
                    ? -1
                    : quality.compareTo(another.getQuality());
        }
    }

    /**
     * This class has no getters or setters, so its popup and whenTimestamp can be set or read only
     * through JSON (de)serialization or reflection.
     */
    public static class TimeEvent implements Serializable {

        private static final long serialVersionUID = -2043565494019119608L;

        @JsonProperty
        private Popup popup;

        @JsonProperty
        private long whenTimestamp;
    }
}
