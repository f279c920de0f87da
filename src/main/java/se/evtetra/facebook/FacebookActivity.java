package se.evtetra.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;

import se.evtetra.R;
import se.evtetra.app.activity.common.BaseActivity;

/**
 * Base activity for Facebook authentication.
 * This class helps to implement facebook authentication.
 */
public abstract class FacebookActivity extends BaseActivity implements FacebookSessionEvents.AuthListener,
		FacebookSessionEvents.LogoutListener {

	private Facebook mFacebook;
	private FacebookLoginHelper mFbLoginHelper;

	/**
	 * Call super.onCreate(savedInstanceState) in your onCreate method.
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates the client and the login helper, so login() and logout() work only after this
		// has run.
		updateFacebookStuff();
	}

	/**
	 * Call super.onPause() in your onPause method.
	 */
	@Override
	protected void onPause() {
		// Listeners are removed on pause and added again on resume, so a paused activity gets no
		// session events.
		unregisterListeners();
		super.onPause();
	}

	/**
	 * Call super.onResume() in your onResume method.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerListeners();
	}

	/**
	 * Call super.onActivityResult(requestCode, resultCode, data) in your 
	 * onActivityResult method. Call registerListeners() before your own code.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registered again before authorizeCallback, because the activity may have paused while
		// the login screen was shown. The events raised by the callback must reach it.
		registerListeners();
		super.onActivityResult(requestCode, resultCode, data);
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	protected void login() {
		mFbLoginHelper.login();
	}

	protected void logout() {
		mFbLoginHelper.logout();
	}

	/**
	 * Builds a new client from the app id. Calling this again replaces both the client and the
	 * helper.
	 */
	protected void updateFacebookStuff() {
		mFacebook = new Facebook(getString(R.string.facebook_app_id));
		mFbLoginHelper = new FacebookLoginHelper(this);
		// The saved session is restored before the helper starts, so isSessionValid already
		// reflects it.
		FacebookSessionStore.restore(mFacebook, this);

		registerListeners();

		// Initializes the hidden login helper
		mFbLoginHelper.init(mFacebook);
	}

	private void registerListeners() {
		FacebookSessionEvents.addAuthListener(this);
		FacebookSessionEvents.addLogoutListener(this);
	}

	private void unregisterListeners() {
		FacebookSessionEvents.removeAuthListener(this);
		FacebookSessionEvents.removeLogoutListener(this);
	}

	public Facebook getFacebook() {
		return mFacebook;
	}

	@Override
	public abstract void onAuthFail(String error);

	@Override
	public abstract void onAuthSucceed();

	@Override
	public abstract void onLoginCanceled();

	@Override
	public abstract void onLogoutBegin();

	@Override
	public abstract void onLogoutFinish();
}
