/*
 * Pairs an Article with a Video. Both are filled from JSON and have getters but no setters.
 */
package se.evtetra.api.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class VideoArticle {

    @JsonProperty
    private Article article;

    @JsonProperty
    private Video video;

    protected VideoArticle() {
    }

    public Article getArticle() {
        return article;
    }

    public Video getVideo() {
        return video;
    }
}
