/*
 * Holds the media files and error text of an ad, either decoded by Jackson or copied from a
 * videoplaza Ad.
 */
package se.evtetra.api.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.response.ads.videoplaza.Ad;
import se.evtetra.api.model.response.ads.videoplaza.MediaFile;

public class RecentAd {
    @JsonProperty
    private List<MediaFile> mediaFiles = new ArrayList<>();

    /**
     * Not annotated, so JSON decoding leaves it null; only the Ad-based constructor sets it.
     */
    private String error = null;

    public RecentAd() {
    }

    /**
     * Takes whatever list getMediaFiles returns in place of the empty default, so mediaFiles is
     * null if that call returns null.
     */
    public RecentAd(Ad videoplazaAd) {
        mediaFiles = videoplazaAd.getMediaFiles();
        error = videoplazaAd.getError();
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public String getError() {
        return error;
    }
}
