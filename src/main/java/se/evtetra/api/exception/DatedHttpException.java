/*
 * HttpException that also carries a Date given by whoever throws it, read back through getDate.
 */
package se.evtetra.api.exception;

import java.util.Date;

import org.apache.http.HttpException;

public class DatedHttpException extends HttpException {
  private static final long serialVersionUID = -5133918159472857500L;
  protected Date mDate;

  public DatedHttpException(String message, Date date) {
    super(message);
    mDate = date;
  }

  public Date getDate() {
    return mDate;
  }
}
