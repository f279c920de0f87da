/*
 * Shared failure handling for Facebook requests. Each error callback writes the exception's
 * message and stack trace at error level, tagged with the listener's class name, and ignores the
 * state argument.
 */
package se.evtetra.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import se.evrato.droidkit.util.Logger;

/**
 * Request listener that logs every error; subclasses implement onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onFacebookError(FacebookError e, Object state) {
		// Logging is the only reaction; no error reaches the request's caller through these
		// methods.
		Logger.e(this, e.getMessage(), e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Logger.e(this, e.getMessage(), e);
	}

	public void onIOException(IOException e, Object state) {
		Logger.e(this, e.getMessage(), e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Logger.e(this, e.getMessage(), e);
	}
}
