package se.evtetra.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import se.evtetra.Constants;

/**
 * Helper handling Facebook log in and log out.
 */
public class FacebookLoginHelper {

	private Facebook mFb;
	private Activity mActivity;
	private SessionListener mSessionListener = new SessionListener();
	private Handler mHandler;

	/**
	 * Initialise an instance of FacebookLoginHelper.
	 * @param activity	The Activity the class is running in.
	 */
	public FacebookLoginHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 
	 * @param fb	The Facebook class to handle the log in.
	 */
	public void init(Facebook fb) {
		// Must run before login() or logout(), which use the client and handler set here. The
		// no-argument Handler binds to the calling thread's looper, so this should be called on
		// the UI thread.
		mFb = fb;
		mHandler = new Handler();
		FacebookSessionEvents.addAuthListener(mSessionListener);
		FacebookSessionEvents.addLogoutListener(mSessionListener);
	}

	/**
	 * Call this method when you want to log in to facebook.
	 */
	public void login() {
		// With a valid session no dialog is shown, and success is reported at once.
		if (!mFb.isSessionValid()) {
			mFb.authorize(mActivity, Constants.FACEBOOK_PREMISSIONS, new LoginDialogListener());
		} else {
			FacebookSessionEvents.onLoginSuccess();
		}
	}

	/**
	 * Call this method when you want to log out from facebook.
	 */
	public void logout() {
		// Does nothing without a valid session, so no begin event is sent.
		if (mFb.isSessionValid()) {
			FacebookSessionEvents.onLogoutBegin();
			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
			asyncRunner.logout(mActivity, new LogoutRequestListener());
		}
	}

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// The session is saved before the success event, so listeners see it persisted.
			mSessionListener.onAuthSucceed();
			FacebookSessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			FacebookSessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			FacebookSessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			FacebookSessionEvents.onLoginCanceled();
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					FacebookSessionEvents.onLogoutFinish();
				}
			});
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			// A failed request still ends the logout here, as a finished one does.
			onComplete(null, state);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			onComplete(null, state);
		}

		@Override
		public void onIOException(IOException e, Object state) {
			onComplete(null, state);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			onComplete(null, state);
		}
	}

	/**
	 * Persists the session when authorization succeeds and clears it when logout finishes. The
	 * other events are ignored here.
	 */
	private class SessionListener implements FacebookSessionEvents.AuthListener, FacebookSessionEvents.LogoutListener {

		public void onAuthSucceed() {
			FacebookSessionStore.save(mFb, mActivity);
		}

		public void onAuthFail(String error) {
		}

		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			FacebookSessionStore.clear(mActivity);
		}
		
		public void onLoginCanceled() {
		}
	}
}
