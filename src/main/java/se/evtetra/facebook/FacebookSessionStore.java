/*
 * Writes a session's token and expiry to one private preference file and reads them back into a
 * session object on a later start. clear wipes that file.
 */
package se.evtetra.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (access token and expiry) in private preferences between starts.
 */
public final class FacebookSessionStore {

	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	private FacebookSessionStore() {
	}

	public static boolean save(Facebook session, Context context) {
		// Returns the result of commit, which is true once both values are written to storage.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(TOKEN, session.getAccessToken())
				.putLong(EXPIRES, session.getAccessExpires())
				.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// With nothing saved, the session gets a null token and expiry 0, replacing whatever it
		// held before.
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
