/*
 * Data holder for a sticky item decoded by Jackson; isPoll and isLink test its type string for a
 * poll or a link. Scalar fields bind directly to same-named JSON properties. The options array is
 * bound through the annotated getter and setter pair instead of the field.
 */
package se.evtetra.api.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class Sticky {

    private static final String TYPE_POLL = "poll";
    private static final String TYPE_LINK = "link";

    @JsonProperty
    private int id;

    @JsonProperty
    private long publishTime;

    @JsonProperty
    private int pollId;

    @JsonProperty
    private String title;

    @JsonProperty
    private String text;

    @JsonProperty
    private String link;

    @JsonProperty
    private boolean closed;

    @JsonProperty
    private boolean publicResult;

    @JsonProperty
    private int totalResult;

    @JsonProperty
    private String type;

    /**
     * One poll choice. result is stored as sent, and nothing here checks it against the parent's
     * totalResult.
     */
    public static final class Option {

        @JsonProperty
        private int id;

        @JsonProperty
        private String text;

        @JsonProperty
        private int result;

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * Not annotated; the options property reaches this field only through setOptions.
     */
    private Option[] options;

    protected Sticky() {

    }

    public int getId() {
        return id;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public int getPollId() {
        return pollId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isPublicResult() {
        return publicResult;
    }

    public int getTotalResult() {
        return totalResult;
    }

    public String getType() {
        return type;
    }

    @JsonProperty("options")
    public Option[] getOptions() {
        return options;
    }

    @JsonProperty("options")
    public void setOptions(Option[] options) {
        this.options = options;
    }

    /**
     * Case-sensitive, so only the exact lowercase string matches. A null type gives false rather
     * than throwing.
     */
    public boolean isPoll() {
        return TYPE_POLL.equals(type);
    }

    /**
     * Unlike isPoll, this ignores case, so "LINK" or "Link" also match; a null type gives false.
     */
    public boolean isLink() {
        return TYPE_LINK.equalsIgnoreCase(type);
    }
}
