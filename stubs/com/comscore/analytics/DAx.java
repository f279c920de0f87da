package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for comScore's DAx measurement core: it logs each event with the labels and pixel URL it would send, and
 * sends nothing. Values only the real service knows (customer c2, visitor id, version) are null.
 */
public class DAx {
	private static final String TAG = "DAx";
	private static final DAx INSTANCE = new DAx();

	/** What the stand-in stores: nothing. */
	public static class Storage {
		public boolean has(String key) {
			return false;
		}
	}

	private final long genesis = System.currentTimeMillis();
	private final Storage storage = new Storage();
	private Context appContext;
	private String pixelURL;

	public static DAx getInstance() {
		return INSTANCE;
	}

	public void setAppContext(Context context) {
		appContext = context;
	}

	public void setSalt(String salt) {
	}

	public void setPixelURL(String url) {
		pixelURL = url;
	}

	public void notify(com.comscore.applications.EventType type, HashMap<String, String> labels) {
		Log.d(TAG, type + " " + pixelURL + " " + labels);
	}

	public void notify(com.comscore.metrics.EventType type, HashMap<String, String> labels) {
		Log.d(TAG, type + " " + pixelURL + " " + labels);
	}

	public void validateCurrentSession() {
	}

	public String getCustomerC2() {
		return null;
	}

	public String getAppName() {
		return appContext.getPackageName();
	}

	public String getVisitorId() {
		return null;
	}

	public Storage getStorage() {
		return storage;
	}

	public long getGenesis() {
		return genesis;
	}

	public String getVersion() {
		return null;
	}
}
