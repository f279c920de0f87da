/*
 * Plain data holder for an article filled by Jackson. Each annotated field takes the JSON property
 * of the same name and is exposed through a read-only getter. Fields absent from the JSON stay
 * null.
 */
package se.evtetra.api.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Article {
    @JsonProperty
    private String id;
    @JsonProperty
    private String rider;
    @JsonProperty
    private String title;
    @JsonProperty
    private String titlePlain;
    @JsonProperty
    private String titleHTML;
    @JsonProperty
    private String lead;
    @JsonProperty
    private String body;
    @JsonProperty
    private String bodyHTML;
    /**
     * Kept as the raw string from the JSON; no date parsing happens in this class.
     */
    @JsonProperty
    private String publishStart;
    @JsonProperty
    private String url;
    /**
     * Null when absent; if read through Mapper, a single string sent here becomes a one-element
     * list.
     */
    @JsonProperty
    private List<String> relatedLinks;
    @JsonProperty
    private String mainImageUrl;

    /**
     * Needed for reflective creation. Fields are written directly because there are no setters,
     * and direct construction is limited to this package and subclasses.
     */
    protected Article() {

    }

    public String getId() {
        return id;
    }

    public String getRider() {
        return rider;
    }

    public String getTitle() {
        return title;
    }

    public String getTitlePlain() {
        return titlePlain;
    }

    public String getTitleHTML() {
        return titleHTML;
    }

    public String getLead() {
        return lead;
    }

    public String getBody() {
        return body;
    }

    public String getBodyHTML() {
        return bodyHTML;
    }

    public String getPublishStart() {
        return publishStart;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getRelatedLinks() {
        return relatedLinks;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }
}
