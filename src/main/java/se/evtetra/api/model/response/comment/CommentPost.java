/*
 * Holds what comes back when a comment is posted: the saved comment paired with user data, both
 * filled by Jackson directly into the annotated fields.
 */
package se.evtetra.api.model.response.comment;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.Comment;
import se.evtetra.api.model.UserData;

/**
 * Single object post response of comment
 */
public class CommentPost {

	@JsonProperty
	private UserData userData;

	@JsonProperty
	private Comment comment;

	protected CommentPost() {}

	//////////////////////// getters

	public Comment getComment() {
		return comment;
	}

	public UserData getUserData() {
		return userData;
	}

}
