/*
 * Builds label maps for comScore analytics and sends them through one shared DAx instance. Static
 * fields initialize top to bottom: the context, salt and base pixel URL are read before
 * initialize() configures DAx, and the device-id defaults are built after it. Callers build labels
 * with params(), page() or event(), starting from a fresh copy of the defaults plus login flags.
 * They pass the labels to call(), track(), trackStart() or trackHidden(), which append the page's
 * counter_name to the base pixel URL before notifying DAx.
 */
package se.evtetra.stat;

import android.content.Context;
import android.provider.Settings;

import com.comscore.analytics.DAx;
import com.comscore.applications.EventType;

import java.util.HashMap;

import se.evtetra.R;
import se.evtetra.manager.ChannelManager;
import se.evtetra.manager.UserManager;
import se.evtetra.util.Util;
import se.evrato.droidkit.app.ApplicationContextHelper;

public class ComScore {

	private static final Context CONTEXT = ApplicationContextHelper.getApplicationContextDontThrow();
	
	private static final String PUBLISHER_SECRET = CONTEXT.getString(R.string.comscore_publisher_secret);
	
	/**
	 * Base for every pixel URL, read from the current channel once at class load and replaced only
	 * by setBasePixelUrl; setPixelUrl appends a page name to it on each tracked call.
	 */
	private static String PIXEL_URL = ChannelManager.getCurrentChannel().getComscoreUrl();
	
	public static final String PARAM_NAME_PAGE_FORMATTED = "counter_name";
	public static final String PARAM_NAME_PAGE_NAME = "name";
	public static final String PARAM_NAME_DEVICE_ID = "player_udid";
	
	private static final String PARAM_USER_LOGGED_IN = CONTEXT.getString(R.string.comscore_param_userloggedin);
	private static final String PARAM_USER_SUBSCRIBER = CONTEXT.getString(R.string.comscore_param_usersubscriber);
	public static final String PARAM_VALUE_PAGE_PREFIX = "";
	public static final String PARAM_VALUE_PAGE_VIEW_SUFFIX = ".sida";

	public static interface StatsPage {
		public String getPageName();
	}

	// Initialize DAx
	private static final DAx SINGLETON = initialize();
	
	/**
	 * Device-level labels: player_udid holds the MD5 hash of the Android ID. If reading or hashing
	 * throws, the trace is printed and the map stays empty, so later label maps carry no device
	 * id.
	 */
	private static final HashMap<String, String> DEFAULTS = new HashMap<String, String>()
	{
		private static final long serialVersionUID = 5535253023136314595L;
		{
			try {
				put(PARAM_NAME_DEVICE_ID, Util.getMd5Hash(Settings.Secure.getString(CONTEXT.getContentResolver(), 
					      Settings.Secure.ANDROID_ID)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Runs while SINGLETON is initialized, so it depends on CONTEXT, PUBLISHER_SECRET and
	 * PIXEL_URL being declared above that field; moving SINGLETON higher would pass DAx null
	 * values.
	 */
	private static final DAx initialize() {
		final DAx dax = DAx.getInstance();
		dax.setAppContext(CONTEXT);
		dax.setSalt(PUBLISHER_SECRET);
		dax.setPixelURL(PIXEL_URL);
		return dax;
	}
	
	/**
	 * Only later track calls see the new base; the URL already set on DAx stays until the next
	 * setPixelUrl.
	 */
	public static final void setBasePixelUrl(final String url) {
		ComScore.PIXEL_URL = url;
	}
	
	private static final void setPixelUrl(final String pageName) {
		SINGLETON.setPixelURL(PIXEL_URL + pageName);
	}
	
	/**
	 * Returns a new copy each call, so callers can mutate it without touching DEFAULTS. The
	 * logged-in label is "true" or "false", and the subscriber label is added only for logged-in
	 * users.
	 */
	private static final HashMap<String, String> getDefaults() {
		final HashMap<String, String> defaults = new HashMap<String, String>(DEFAULTS);
		final boolean loggedIn = UserManager.hasSession();
		defaults.put(PARAM_USER_LOGGED_IN, Boolean.toString(loggedIn).toLowerCase());
		if (loggedIn) {
			defaults.put(PARAM_USER_SUBSCRIBER, Boolean.toString(UserManager.isPremiumSubscriber()).toLowerCase());
		}
		return defaults;
	}
	
	public static final HashMap<String, String> params(final String ...params) {
		return params(null, params);
	}

	/**
	 * Reads params as key/value pairs into event, mutating and returning that same map, or into a
	 * fresh defaults copy when event is null. A null or empty key is skipped together with its
	 * value, and a final unpaired key gets null: params("a", "1", "", "x", "b") adds a=1 and
	 * b=null.
	 */
	public static final HashMap<String, String> params(final HashMap<String, String> event, final String ...params) {
		final HashMap<String, String> labels = event != null ? event : new HashMap<String, String>(getDefaults());
		for (int i = 0; i < params.length; i = i + 2) {
			if (params[i] == null || "".equals(params[i])) {
				continue;
			}
			if (i+1 < params.length) {
				labels.put(params[i], params[i+1]);
			} else {
				labels.put(params[i], null);
			}
		}
		return labels;
	}
	
	/**
	 * Falls back to DEFAULTS, not getDefaults(), so only the device id has a fallback; a key
	 * present with a null value also falls through.
	 */
	public static final String getValue(final HashMap<String, String> event, final String attribute) {
		return event.containsKey(attribute) && event.get(attribute) != null ? event.get(attribute) : 
			(DEFAULTS.containsKey(attribute) ? DEFAULTS.get(attribute) : null);
	}
	
	public static final HashMap<String, String> page(final String pageName) {
		return page(null, new StatsPage() {
			@Override
			public String getPageName() {
				return pageName;
			}
		});
	}

	public static final HashMap<String, String> page(final StatsPage page) {
		return page(null, page);
	}

	public static final HashMap<String, String> page(final StatsPage page, boolean view) {
		return page(null, page, view);
	}

	public static final HashMap<String, String> page(final HashMap<String, String> event, final StatsPage page) {
		return page(event, page, true);
	}
	
	/**
	 * Mutates stats in place, or fills a fresh defaults copy. The prefix is empty, so page "start"
	 * sets both counter_name and name to "start.sida".
	 */
	public static final HashMap<String, String> page(final HashMap<String, String> stats, final StatsPage page, boolean view) {
		final HashMap<String, String> labels = stats != null ? stats : getDefaults();
			  labels.put(ComScore.PARAM_NAME_PAGE_FORMATTED, PARAM_VALUE_PAGE_PREFIX + 
					  						formatPageName(page.getPageName() + PARAM_VALUE_PAGE_VIEW_SUFFIX));
		labels.put(ComScore.PARAM_NAME_PAGE_NAME, page.getPageName() + PARAM_VALUE_PAGE_VIEW_SUFFIX);
		return labels;
	}
	
	public static final String formatPageName(final String pageName) {
		return pageName == null ? null : pageName;
	}

	public static final HashMap<String, String> event(final StatsPage parent, final String ...params) {
		return event(null, parent, params);
	}
	
	/**
	 * Page labels are written before the extra pairs, so a pair keyed counter_name or name
	 * overrides the page values.
	 */
	public static final HashMap<String, String> event(final HashMap<String, String> event, 
													  final StatsPage parent, 
													  final String ...params) {
		return params(
				page(event != null ? event : new HashMap<String, String>(getDefaults()), parent, false), 
			params);
	}

	public static final void call(final StatsPage page) {
		track(page(page));
	}
	
	public static final void call(final HashMap<String, String> params) {
		track(params);
	}
	
	/**
	 * Reports an app start under page "app-open", so the pixel URL ends in "app-open.sida" and DAx
	 * receives EventType.Start rather than View.
	 */
	public static final void trackStart() {
		final HashMap<String, String> labels = new HashMap<String, String>(
				page(null, new StatsPage() {
					public String getPageName() {
						return "app-open";
					}
				}, false));
		track(EventType.Start, new HashMap<String, String>(labels));
	} 
	
	/**
	 * The page URL is set on the shared DAx before notify so it matches these labels; a map
	 * without counter_name uses "default.sida".
	 */
	public static final void track(final HashMap<String, String> params) {
		setPixelUrl(params.containsKey(ComScore.PARAM_NAME_PAGE_FORMATTED) ? 
				params.get(ComScore.PARAM_NAME_PAGE_FORMATTED) : "default" + PARAM_VALUE_PAGE_VIEW_SUFFIX);
		SINGLETON.notify(EventType.View, params);
	}
	
	public static final void track(final EventType type, final HashMap<String, String> params) {
		setPixelUrl(params.containsKey(ComScore.PARAM_NAME_PAGE_FORMATTED) ? 
				params.get(ComScore.PARAM_NAME_PAGE_FORMATTED) : "default" + PARAM_VALUE_PAGE_VIEW_SUFFIX);
		SINGLETON.notify(type, params);
	}

	/**
	 * Same URL handling as track, but the event type comes from com.comscore.metrics.EventType,
	 * not the imported com.comscore.applications one.
	 */
	public static final void trackHidden(final HashMap<String, String> params) {
		setPixelUrl(params.containsKey(ComScore.PARAM_NAME_PAGE_FORMATTED) ? 
				params.get(ComScore.PARAM_NAME_PAGE_FORMATTED) : "default" + PARAM_VALUE_PAGE_VIEW_SUFFIX);
		SINGLETON.notify(com.comscore.metrics.EventType.Hidden, params);
	}
}
