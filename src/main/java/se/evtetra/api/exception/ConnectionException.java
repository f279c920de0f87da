/*
 * A checked exception wrapping a lower-level failure; callers must catch or declare it, and
 * getCause returns the original.
 */
package se.evtetra.api.exception;

/**
 * Any failure of an HTTP exchange or of reading its response. The original failure is kept as
 * the cause.
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = -2893716058244718385L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
