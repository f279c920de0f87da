/*
 * Pairs a Video with a position value. Both are filled from JSON and have getters but no setters.
 */
package se.evtetra.api.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class VideoInfo {

    @JsonProperty
    private long position;

    @JsonProperty
    private Video video;

    public Video getVideo() {
        return video;
    }

    public long getPosition() {
        return position;
    }
}
