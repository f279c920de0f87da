/*
 * Common result envelope read from JSON: a message, an error code, and separate error and success
 * flags, each mapped through a setter and a getter under the same key so it reads and writes the
 * same way.
 */
package se.evtetra.api.model.response.common;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

/**
 * Basic json response
 */
public class BasicResponse implements BasicJsonResponseInterface {

	private String mMessage;
	private String mErrorCode;
	private boolean mError;
	private boolean mSuccess;

	protected BasicResponse() {}

	//////////////////////// setters and getters

	@JsonSetter("message")
	public void setMessage(String message) {
		mMessage = message;
	}

	@JsonProperty("message")
	public String getMessage() {
		return mMessage;
	}

	@JsonSetter("errorCode")
	public void setErrorCode(String errorCode) {
		mErrorCode = errorCode;
	}

	@JsonProperty("errorCode")
	@Override
	public String getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Error and success are stored independently; nothing here keeps them opposite, so a response
	 * can report both or neither.
	 */
	@JsonSetter("error")
	public void setError(boolean error) {
		mError = error;
	}

	@JsonProperty("error")
	@Override
	public boolean getError() {
		return mError;
	}

	@JsonSetter("success")
	public void setSuccess(boolean success) {
		mSuccess = success;
	}

	@JsonProperty("success")
	public boolean getSuccess() {
		return mSuccess;
	}

}
