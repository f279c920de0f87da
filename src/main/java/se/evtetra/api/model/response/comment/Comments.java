/*
 * One page of comments read from JSON, with a flag and a URL for loading more.
 */
package se.evtetra.api.model.response.comment;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.Comment;

/**
 * Comment list
 */
public class Comments {

	@JsonProperty
	private List<Comment> comments;

	@JsonProperty
	private boolean moreComments;

	@JsonProperty
	private String moreCommentsUrl;

	@JsonProperty
	private long serverTimestamp;

	/**
	 * Starts from device time in milliseconds; a serverTimestamp in the JSON overwrites it, since
	 * Jackson sets fields after construction.
	 */
	protected Comments() {
		serverTimestamp = System.currentTimeMillis();
	}

	//////////////////////// getters

	public List<Comment> getComments() {
		return comments;
	}

	public boolean hasMoreComments() {
		return moreComments;
	}

	public String getMoreCommentsUrl() {
		return moreCommentsUrl;
	}

	public long getLastTimeStamp() {
		// Takes the list's last entry, not the largest value: posted times 10, 35, 20 give 20, and
		// an empty list gives 0.
		return !comments.isEmpty() ? comments.get(comments.size() - 1).getPostedTimestamp() : 0;
	}

	public long getServerTimestamp() {
		return serverTimestamp;
	}

}
