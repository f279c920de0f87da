/*
 * Starts the Facebook sign-in from onCreate. On success the access token goes to UserManager.login
 * with this activity as listener, and every ending, whether success, failure or cancel, closes the
 * activity.
 */
package se.evtetra.app.activity;

import android.os.Bundle;

import se.evtetra.R;
import se.evtetra.facebook.FacebookActivity;
import se.evtetra.manager.UserManager;

/**
 * Signs in with Facebook, then logs in to the app with the Facebook access token.
 */
public class FacebookLoginActivity extends FacebookActivity implements UserManager.UserEventListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		login();
	}

	@Override
	public void onAuthSucceed() {
		UserManager.login(getFacebook().getAccessToken(), this);
	}

	@Override
	public void onAuthFail(String error) {
		// The sign-in error text is shown as it is, while a failed app login shows a fixed string.
		showShortToast(error);
		finish();
	}

	@Override
	public void onLoginCanceled() {
		finish();
	}

	/**
	 * Logout events need no action on this screen.
	 */
	@Override
	public void onLogoutBegin() {
	}

	@Override
	public void onLogoutFinish() {
	}

	/** Removed here, not in the callbacks: UserManager is walking its listener set while it calls them. */
	@Override
	protected void onDestroy() {
		UserManager.removeUserEventListener(this);
		super.onDestroy();
	}

	@Override
	public void onUserLoggedIn() {
		finish();
	}

	@Override
	public void onUserLoginError(String error) {
		showShortToast(R.string.toast_login_failed);
		finish();
	}

	@Override
	public void onUserLoggedOut() {
	}
}
