/*
 * Checked exception whose getMessage returns the message passed to its constructor, not the
 * superclass message.
 */
package se.evtetra.api.exception;

public class ApiException extends Exception {
  private static final long serialVersionUID = 4905712868468682825L;
  private String mMessage;

  public ApiException(String message) {
    mMessage = message;
  }

  @Override
  public String getMessage() {
    return mMessage;
  }
}
