/*
 * JSON wrapper around the stickies list.
 */
package se.evtetra.api.model.response.live;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.Sticky;

/**
 * Wrapper object for stickies response
 */
public class Stickies {

    @JsonProperty
    private List<Sticky> stickies;

    public List<Sticky> getStickies() {
        return stickies;
    }

    public boolean isEmpty() {
        // Treats a missing list and an empty one alike, so callers need no separate null check.
        return stickies == null || stickies.isEmpty();
    }

}
