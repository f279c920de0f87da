/*
 * Sync reply decoded by Jackson: message, playback token, error code and separate error and
 * success flags, each mapped to its JSON key by the setter and getter annotations. getErrorCode
 * and getError fulfil BasicJsonResponseInterface, so this class can be handled through that
 * interface.
 */
package se.evtetra.api.model.response;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

import se.evtetra.api.model.response.common.BasicJsonResponseInterface;

public class SyncResponse implements BasicJsonResponseInterface {

	private String mMessage;
	private String mPlaybackToken;
	private String mErrorCode;
	/**
	 * The two flags are independent fields; a key absent from the JSON leaves its flag false.
	 */
	private boolean mError;
	private boolean mSuccess;

	protected SyncResponse() {
	}

	@JsonSetter("message")
	public void setMessage(String message) {
		this.mMessage = message;
	}

	@JsonProperty("message")
	public String getMessage() {
		return mMessage;
	}

	@JsonSetter("playbackToken")
	public void setPlaybackToken(String playbackToken) {
		this.mPlaybackToken = playbackToken;
	}

	@JsonProperty("playbackToken")
	public String getPlaybackToken() {
		return mPlaybackToken;
	}

	@JsonSetter("errorCode")
	public void setErrorCode(String errorCode) {
		this.mErrorCode = errorCode;
	}

	@Override
	@JsonProperty("errorCode")
	public String getErrorCode() {
		return mErrorCode;
	}

	@JsonSetter("error")
	public void setError(boolean error) {
		this.mError = error;
	}

	@Override
	@JsonProperty("error")
	public boolean getError() {
		return mError;
	}

	@JsonSetter("success")
	public void setSuccess(boolean success) {
		this.mSuccess = success;
	}

	@JsonProperty("success")
	public boolean getSuccess(){
		return mSuccess;
	}
	
}
