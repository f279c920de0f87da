/*
 * Serializable data holder for a program decoded by Jackson, with each annotated field bound to
 * the same-named JSON property and read through getters. It implements RibbonedItem by answering
 * isPremium and isPreview from the decoded flags. Besides the general playable episode and video
 * counts, whose getters are deprecated, it carries separate mobile counts and a mobile-listing
 * flag.
 */
package se.evtetra.api.model;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.util.RibbonedItem;

public class Program implements Serializable, RibbonedItem {
    /**
     * A fixed value, so serialized programs stay readable across builds as long as the fields
     * change compatibly.
     */
    private static final long serialVersionUID = 1281375054031190336L;

    @JsonProperty
    private long id;

    @JsonProperty
    private String name;

    @JsonProperty
    private String description;

    @JsonProperty
    private boolean premium;

    @JsonProperty
    private String colorLogoUrl;

    @JsonProperty
    private String whiteLogoUrl;

    @JsonProperty
    private String greyLogoUrl;

    @JsonProperty
    private String photoUrl;

    @JsonProperty
    private int playableEpisodesCount;

    @JsonProperty
    private int playableVideosCount;

    @JsonProperty
    private int playableMobileEpisodesCount;

    @JsonProperty
    private boolean includeInMobileProgramListing;

    @JsonProperty
    private int playableMobileVideosCount;

    /**
     * Stays 0 when the JSON lacks this id, so a missing id cannot be told apart from an explicit
     * 0.
     */
    @JsonProperty
    private long firstPlayableEpisodeVideoId;

    @JsonProperty
    private long latestPlayableEpisodeVideoId;

    @JsonProperty
    private boolean enableSubtitleIfAvailable;

    /**
     * Null when absent; if read through Mapper, a single number is accepted as a one-element list.
     */
    @JsonProperty
    private List<Integer> seasonNumbersWithContent;

    @JsonProperty
    private boolean preview;

    protected Program() {

    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Answers RibbonedItem straight from the decoded premium flag.
     */
    @Override
    public boolean isPremium() {
        return premium;
    }

    public String getColorLogoUrl() {
        return colorLogoUrl;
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

    /**
     * Still returns the decoded value. The mobile count is a separate JSON field and is not
     * derived from this one.
     */
    @Deprecated
    public int getPlayableEpisodesCount() {
        return playableEpisodesCount;
    }

    @Deprecated
    public int getPlayableVideosCount() {
        return playableVideosCount;
    }

    public int getPlayableMobileEpisodesCount() {
        return playableMobileEpisodesCount;
    }

    public boolean getIncludeInMobileProgramListing() {
        return includeInMobileProgramListing;
    }

    public int getPlayableMobileVideosCount() {
        return playableMobileVideosCount;
    }

    public long getFirstPlayableEpisodeVideoId() {
        return firstPlayableEpisodeVideoId;
    }

    public long getLatestPlayableEpisodeVideoId() {
        return latestPlayableEpisodeVideoId;
    }

    public boolean isEnableSubtitleIfAvailable() {
        return enableSubtitleIfAvailable;
    }

    public List<Integer> getSeasonNumbersWithContent() {
        return seasonNumbersWithContent;
    }

    /**
     * Like isPremium, answers RibbonedItem from the decoded flag with no further logic.
     */
    @Override
    public boolean isPreview() {
        return preview;
    }
}
