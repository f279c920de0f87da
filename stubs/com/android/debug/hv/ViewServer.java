package com.android.debug.hv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Stand-in for the ViewServer developer tool (lets Hierarchy Viewer inspect windows): it logs the windows and serves nothing. */
public class ViewServer {
	private static final String TAG = "ViewServer";
	private static final ViewServer INSTANCE = new ViewServer();

	/**
	 * Unlike the real get, this never opens a socket, even in debuggable builds.
	 */
	public static ViewServer get(Context context) {
		return INSTANCE;
	}

	public void addWindow(Activity activity) {
		Log.d(TAG, "add " + activity.getClass().getSimpleName());
	}

	public void removeWindow(Activity activity) {
		Log.d(TAG, "remove " + activity.getClass().getSimpleName());
	}

	public void setFocusedWindow(Activity activity) {
		Log.d(TAG, "focus " + activity.getClass().getSimpleName());
	}
}
