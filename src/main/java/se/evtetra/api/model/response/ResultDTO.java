/*
 * Request outcome decoded by Jackson into private fields: a success flag, an error code, a
 * message, a UserData object and legacy user data kept as a raw string.
 */
package se.evtetra.api.model.response;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.api.model.UserData;

public class ResultDTO {

	/**
	 * Known errorCode values; compare them to getErrorCode() with equals, since the code arrives
	 * as a separate decoded string.
	 */
	public static final String ERROR_CODE_LOGIN_MISSING_EMAIL="LOGIN_MISSING_EMAIL";
	public static final String ERROR_CODE_LOGIN_FAIL="LOGIN_FAIL";
	public static final String ERROR_CODE_LOGIN_MISSING_PASSWORD="LOGIN_MISSING_PASSWORD";
	public static final String ERROR_CODE_LOGIN_FACEBOOK_FAIL="LOGIN_FACEBOOK_FAIL";
	
	public static final String ERROR_CODE_LOGIN_LEGACY_USER="LOGIN_LEGACY_USER";
	
	@JsonProperty
	private boolean success;
	
	@JsonProperty
	private String errorCode;
	
	@JsonProperty
	private String message;
	
	@JsonProperty
	private UserData userData;
	
	@JsonProperty
	private String legacyUserData;

	public boolean isSuccess() {
		return success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public UserData getUserData() {
		return userData;

	}

	public String getLegacyUserData() {
		return legacyUserData;
	}
	
	
}
