/*
 * Holds two static listener lists, one for login outcomes and one for logout, which the add and
 * remove methods edit. The on* methods walk a list to pass one event to every registered listener,
 * in the order the listeners were added. The lists live as long as the process does, so a listener
 * stays reachable until it is removed.
 */
package se.evtetra.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Static hub that tells the registered listeners of Facebook login and logout.
 */
public final class FacebookSessionEvents {

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);

		void onLoginCanceled();
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	/**
	 * A listener appears here at most once, because the add methods check contains first; adding
	 * the same one twice leaves one entry, and one removal takes it out.
	 */
	private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

	private FacebookSessionEvents() {
	}

	public static void addAuthListener(AuthListener listener) {
		if (!sAuthListeners.contains(listener)) {
			sAuthListeners.add(listener);
		}
	}

	public static void addLogoutListener(LogoutListener listener) {
		if (!sLogoutListeners.contains(listener)) {
			sLogoutListeners.add(listener);
		}
	}

	public static void removeAuthListener(AuthListener listener) {
		sAuthListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		sLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		// The loop walks a copy, so a listener that adds or removes itself inside its callback
		// does not disturb it; such a change takes effect from the next event.
		for (AuthListener l : new ArrayList<AuthListener>(sAuthListeners)) {
			l.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener l : new ArrayList<AuthListener>(sAuthListeners)) {
			l.onAuthFail(error);
		}
	}

	public static void onLoginCanceled() {
		for (AuthListener l : new ArrayList<AuthListener>(sAuthListeners)) {
			l.onLoginCanceled();
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener l : new ArrayList<LogoutListener>(sLogoutListeners)) {
			l.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener l : new ArrayList<LogoutListener>(sLogoutListeners)) {
			l.onLogoutFinish();
		}
	}
}
