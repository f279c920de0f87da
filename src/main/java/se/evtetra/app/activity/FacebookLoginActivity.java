package se.evtetra.app.activity;

import android.os.Bundle;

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
		showShortToast(error);
		finish();
	}

	@Override
	public void onLoginCanceled() {
		finish();
	}

	@Override
	public void onLogoutBegin() {
	}

	@Override
	public void onLogoutFinish() {
	}

	@Override
	public void onUserLoggedIn() {
		UserManager.removeUserEventListener(this);
		finish();
	}

	@Override
	public void onUserLoginError(String error) {
		UserManager.removeUserEventListener(this);
		showShortToast(error);
		finish();
	}

	@Override
	public void onUserLoggedOut() {
	}
}
