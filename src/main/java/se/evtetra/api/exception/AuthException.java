/*
 * Checked exception whose getMessage returns the message passed to its constructor, not the
 * superclass message.
 */
package se.evtetra.api.exception;

public class AuthException extends Exception {
	private static final long serialVersionUID = 4441714592128994861L;
	private String mMessage;

	public AuthException(String message) {
		mMessage = message;
	}

	@Override
	public String getMessage() {
		return mMessage;
	}
}
