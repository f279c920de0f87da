/*
 * Keeps the signed-in user for the whole process as a single enum instance, restoring the user
 * data and voted poll ids from files when it is built. Logins go through Communicator with one
 * shared LoginResponseListener, and their outcome reaches every registered UserEventListener.
 * While user data is present, a handler refetches it every 90 seconds (45 after an error), and
 * each new value passes through setUserData, which stores it, sets the auth token and restarts the
 * timer. Smaller per-user flags live in default SharedPreferences or, for dismissed teasers, only
 * in memory.
 */
package se.evtetra.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.UserData;
import se.evtetra.api.model.response.ResultDTO;
import se.evtetra.facebook.FacebookSessionStore;
import se.evtetra.stat.Tracker;
import se.evtetra.util.Util;
import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evrato.droidkit.util.Logger;

public enum UserManager {
	INSTANCE;

	private static final String TAG = "UserManager";

	private static final String FILE_NAME_USER = "user.dat";
	private static final String FILE_USER_VOTED_POLLS = "polls.dat";

	private static final String KEY_BETA_NOTICE = "last_seen_beta_notice";

    private static final int MSG_UPDATE_USER_DATA = 0;

    /**
     * 90 * 1000 = 90,000 ms, the period between user data refreshes; fetch errors retry after half
     * of it, 45,000 ms.
     */
    private static final int UPDATE_USER_DATA_DELAY = 90 * 1000;

	public interface UserEventListener {
		public void onUserLoggedIn();
		public void onUserLoginError(String error);
		public void onUserLoggedOut();
	}

	private final Context mContext;

	private UserData mUserData;

	private Set<UserEventListener> mUserEventListeners;

	private SharedPreferences mPreferences;

	private HashSet<Integer> mVotedPollIds;

	private Future<ResultDTO> mLoginFuture;
	private LoginResponseListener mLoginResponseListener;

    private Future<UserData> mGetUserDataFuture;

    private HashSet<String> mDismissedVideoTeasers = new HashSet<>();

	/**
	 * A non-null response goes to setUserData, which reschedules the next refresh itself. A null
	 * response leaves the data as is and only reschedules at the full 90-second delay.
	 */
	private final ResponseListener<UserData> mGetUserDataResponseListener = new ResponseListener<UserData>() {
		@Override
		public void onResponse(RequestFuture<?> request, UserData response) {
			if (response != null) {
				Logger.d(TAG, "Got user data: " + response);
				setUserData(response);
			} else {
				mUserDataUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_USER_DATA, UPDATE_USER_DATA_DELAY);
			}
		}

		@Override
		public void onError(RequestFuture<?> request, Throwable cause) {
			Logger.w(TAG, "Error fetching user data", cause);
			mUserDataUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_USER_DATA, (UPDATE_USER_DATA_DELAY / 2));
		}
	};

	/**
	 * Field initializers run before the constructor body, so this handler already exists when the
	 * constructor calls setUserData. A message only starts a fetch while mUserData is non-null, so
	 * after logout nothing reschedules and the polling loop ends.
	 */
	private final Handler mUserDataUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_USER_DATA:
				if (mUserData != null) {
					mGetUserDataFuture = Communicator.User.getUserData(mGetUserDataResponseListener);
				}
				break;
			default:
				break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	UserManager() {
		mContext = ApplicationContextHelper.getApplicationContextDontThrow();

		mUserEventListeners = new HashSet<>();

		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Read the user data from the disk if available.
		try {
			// Data read here is passed to setUserData with writeToFile true, so a non-null value
			// that differs from the initial null is written straight back to the same file and
			// starts the refresh timer. An IOException skips setUserData and leaves the user
			// logged out.
			UserData user = (UserData) IOManager.readObjectFromFile(mContext, FILE_NAME_USER);
			setUserData(user);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Read the voted poll ids.
		try {
			mVotedPollIds = (HashSet<Integer>) IOManager.readObjectFromFile(mContext, FILE_USER_VOTED_POLLS);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed read falls back to an empty set, so a missing polls file means no recorded
			// votes.
			mVotedPollIds = new HashSet<Integer>();
		}
	}

    private void setUserData(UserData data) {
        setUserData(data, true);
    }

	/**
	 * The stored value, auth token, file and poll file deletion change only when the data differs,
	 * but the refresh timer is reset on every call. For example, an unchanged non-null value still
	 * pushes the next fetch 90 seconds out, while null cancels any pending fetch.
	 */
	private void setUserData(UserData data, boolean writeToFile) {
		if (!UserData.equals(data, mUserData)) {
			mUserData = data;

			Communicator.setAuthToken(data != null ? data.getAuth() : null);

			if (writeToFile) {
                Logger.d(TAG, "Writing new userdata");

                IOManager.writeObjectToFile(mContext, FILE_NAME_USER, data);
            }

			if (data == null) {
				IOManager.deleteFile(mContext, FILE_USER_VOTED_POLLS);
			}
		} else {
            Logger.d(TAG, "Ignoring new user data");
        }

        mUserDataUpdateHandler.removeMessages(MSG_UPDATE_USER_DATA);

		if (data != null) {
            mUserDataUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_USER_DATA, UPDATE_USER_DATA_DELAY);
        }
	}

	/**
	 * Returns true if the user has an active premium subscription.
	 * @return
	 */
	public static boolean isPremiumSubscriber() {
		UserData data = INSTANCE.mUserData;

		return data != null && data.isLoggedIn() && data.isPremiumSubscriber();
	}

	/**
	 * Returns true if a user session is available.
	 * @return True if a user session is available
	 */
	public static boolean hasSession() {
		return INSTANCE.mUserData != null && INSTANCE.mUserData.isLoggedIn();
	}

	/**
	 * Returns the {@link UserManager} handling the current user.
	 * @return
	 */
	public static UserManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a unique device ID
	 */
	public static String getDeviceId() {
		return Util.getDeviceId(INSTANCE.mContext);
	}

	/**
	 * Starts a login procedure using a Facebook access token.
	 * @param facebookAccessToken The token to use
	 * @param loginListener A listener object for login events
	 */
	public static void login(String facebookAccessToken, UserEventListener loginListener) {
		INSTANCE.requestSession(null, null, facebookAccessToken, loginListener);
	}

	/**
	 * Starts a login procedure using an e-mail and password.
	 * @param email
	 * @param password
	 * @param loginListener
	 */
	public static void login(String email, String password, UserEventListener loginListener) {
		INSTANCE.requestSession(email, password, null, loginListener);
	}

	/**
	 * The listener is always added, even when a login is already running; in that case no new
	 * request is made and the caller waits on the running one, so its own credentials are not
	 * sent. Added listeners stay in the set after the login finishes.
	 */
	private void requestSession(String email, String password, String facebookAccessToken, UserEventListener loginListener) {
		mUserEventListeners.add(loginListener);

		if (mLoginFuture == null || mLoginFuture.isDone()) {
			if (mLoginResponseListener == null) {
				mLoginResponseListener = new LoginResponseListener();
			}

			if (facebookAccessToken != null) {
				mLoginFuture = Communicator.User.login(mLoginResponseListener, facebookAccessToken);
			} else {
				mLoginFuture = Communicator.User.login(mLoginResponseListener, email, password);
			}
		}
	}

	/**
	 * Destroy the session and reset all local states.
	 */
	public static void logout() {
		INSTANCE.invalidateSession();
	}

	/**
	 * Clears mUserData directly rather than through setUserData, which is why the auth token and
	 * the pending refresh are cleared by hand here.
	 */
	private void invalidateSession() {
		mUserData = null;

		IOManager.deleteFile(mContext, FILE_NAME_USER);
        mUserDataUpdateHandler.removeMessages(MSG_UPDATE_USER_DATA);
        // A user data fetch still running would bring the user back.
        if (mGetUserDataFuture != null) {
            mGetUserDataFuture.cancel(true);
        }

		FacebookSessionStore.clear(mContext);

		com.facebook.android.Util.clearCookies(mContext);

		Communicator.setAuthToken(null);

		for (UserEventListener listener : mUserEventListeners) {
			listener.onUserLoggedOut();
		}
	}

	/**
	 * Add a listener for user events.
	 * @param userEventListener The listener object
	 */
	public static void addUserEventListener(UserEventListener userEventListener) {
		INSTANCE.mUserEventListeners.add(userEventListener);
	}

	/**
	 * Removes a listener for user events.
	 */
	public static void removeUserEventListener(UserEventListener userEventListener) {
		INSTANCE.mUserEventListeners.remove(userEventListener);
	}

	/**
	 * Returns a valid auth token if the user is logged in.
	 * @return
	 */
	public static String getAuth() {
		return hasSession() ? INSTANCE.mUserData.getAuth() : null;
	}

	/**
	 * Start the {@link UserManager}
	 */
	public static void start() {
		Logger.d(TAG, "starting");

		INSTANCE.mUserDataUpdateHandler.removeMessages(MSG_UPDATE_USER_DATA);
		// The first refresh comes 4 seconds after start, and the handler only fetches if user data
		// was loaded.
		INSTANCE.mUserDataUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_USER_DATA, 4 * 1000);
	}

	/**
	 * Shut down the {@link UserManager}
	 */
	public static void stop() {
        Logger.d(TAG, "shutting down");

		// Only a later start or setUserData with non-null data schedules refreshes again.
		INSTANCE.mUserDataUpdateHandler.removeMessages(MSG_UPDATE_USER_DATA);

		if (INSTANCE.mGetUserDataFuture != null) {
            INSTANCE.mGetUserDataFuture.cancel(true);
        }
	}

	public static UserData getUserData() {
		return INSTANCE.mUserData;
	}

	public static boolean hasVotedOnPoll(int pollId) {
		return INSTANCE.mVotedPollIds.contains(pollId);
	}

	public static void setVotedOnPoll(int pollId) {
		INSTANCE.mVotedPollIds.add(pollId);

		IOManager.writeObjectToFile(INSTANCE.mContext, FILE_USER_VOTED_POLLS, INSTANCE.mVotedPollIds);
	}

    public static boolean shoudlDisplayBetaNotice() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. With no stored value the default 0 makes
        // the difference huge, so the notice shows on first use.
        return (System.currentTimeMillis() - lastSeenBetaNotice() >= (24 * 60 * 60 * 1000L));
    }

    public static long lastSeenBetaNotice() {
        return INSTANCE.mPreferences.getLong(KEY_BETA_NOTICE, 0);
    }

    public static void updateLastSeenBetaNotice() {
        Editor edit = INSTANCE.mPreferences.edit();
        edit.putLong(KEY_BETA_NOTICE, System.currentTimeMillis());
        edit.commit();
    }

	public static final String getDeviceString() {
		return Util.getDeviceString();
	}

	public static boolean isSupportedDevice(Context context) {
		// A null device string counts as supported; otherwise the match is trimmed and
		// case-insensitive against the resource array.
		final String myDevice = UserManager.getDeviceString();

		if (myDevice != null) {
			String[] supportedDevices = context.getResources().getStringArray(R.array.supported_devices);
			for (String device : supportedDevices) {
				if (myDevice.trim().equalsIgnoreCase(device.trim())) {
					return true;
				}
			}

			return false;
		} else {
			return true;
		}
	}

	public static boolean shouldDisplayUnsupportedDevicePoll(Context context) {
		// The counter rises by one on every call, so only the call that brings it to exactly 3 can
		// return true; for example, calls one and two return false, call three checks the device,
		// and later calls are false again.
		final int totalTimesStartedApp = INSTANCE.mPreferences.getInt("times_app_started", 0) + 1;

		/*Add one and store it locally*/
		Editor editor = INSTANCE.mPreferences.edit();
		editor.putInt("times_app_started", totalTimesStartedApp);
		editor.commit();

		if (
				/*Make sure it's been a few times since the user opened the app before displaying the poll.*/
				totalTimesStartedApp == 3) {
			if (!isSupportedDevice(context)) {
				return true;
			}
		}

		return false;
	}

    public static boolean reportDeviceString() {
        try {
            // The flag is committed before the report is sent, so if reporting throws the method
            // returns false and never tries again.
            if (!INSTANCE.mPreferences.getBoolean("device_reported", false)) {
                Editor editor = INSTANCE.mPreferences.edit();
                editor.putBoolean("device_reported", true);
                editor.commit();

                /*Report the device string*/
                Tracker.DEFAULT.reportDeviceString(getDeviceString(), Util.getAppVersionCode(ApplicationContextHelper.getApplicationContextDontThrow()));

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    
    /**
     * Dismissed teaser ids are held only in memory and are empty again after the process restarts.
     */
    public static void dissmissTeaser(String id) {
		INSTANCE.mDismissedVideoTeasers.add(id);
    }
    
    public static boolean isDissmissedTeaser(String id) {
    	return INSTANCE.mDismissedVideoTeasers.contains(id);
    }

	/**
	 * One instance is reused for every login request. A successful result stores the new user data
	 * before the listeners hear onUserLoggedIn, so they can already read it through getUserData; a
	 * failed result or an error sends each listener the same fixed "Error" text.
	 */
	private class LoginResponseListener implements ResponseListener<ResultDTO> {

		@Override
		public void onResponse(RequestFuture<?> request, ResultDTO response) {
			if (response.isSuccess()) {
				UserData data = response.getUserData();
				setUserData(data);

				for (UserEventListener listener : mUserEventListeners) {
					listener.onUserLoggedIn();
				}
			} else {
				for (UserEventListener listener : mUserEventListeners) {
					listener.onUserLoginError("Error");
				}
			}
		}

		@Override
		public void onError(RequestFuture<?> request, Throwable cause) {
			for (UserEventListener listener : mUserEventListeners) {
				listener.onUserLoginError("Error");
			}
		}
	}

}
