/*
 * Static helpers that drive the app under Robolectric the way a person would. launch prepares the
 * host (device id, accelerometer, network type names) and steps from StartActivity to
 * PlayActivity. run and its variants advance real time for network threads together with the main
 * looper's clock. The finders walk the visible view tree by text to click, read or locate the
 * playing URI, and media sets the durations the host's media player reports. Most helpers end by
 * running briefly, so the effects of a tap have landed before the next step.
 */
package se.evtetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import se.evtetra.api.model.Video;
import se.evtetra.app.activity.PlayActivity;
import se.evtetra.app.activity.StartActivity;
import se.evtetra.widget.video.player.PlayerBase;
import se.evtetra.widget.video.player.internal.PlayVideoView;

/** Runs the app as a person starts it, on Robolectric as its host, against the stand-in server. */
public final class AppRun {

	private AppRun() {
	}

	/** Lets the app run for about this long: network on real time, the main looper's clock alongside. */
	public static void run(long millis) throws InterruptedException {
		// Runs in steps of 20 ms, so a length that is not a multiple rounds up: run(30) sleeps and
		// idles twice, 40 ms in all, and run(0) does nothing.
		for (long t = 0; t < millis; t += 20) {
			Thread.sleep(20);
			// Advances the main looper's clock by the same step, running the messages that are due
			// by then.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** As run, and draws the view's scroll animation (a drawer's slide) frame by frame, as the host's frames do not. */
	public static void runDrawing(View view, long millis) throws InterruptedException {
		// Example: 600 ms gives 30 steps, each one scroll step followed by 20 ms of running.
		for (long t = 0; t < millis; t += 20) {
			view.computeScroll();
			run(20);
		}
	}

	/** How many requests the app logged as sent since the log was cleared, whose URL holds this part. */
	public static long requests(String part) {
		// Counts log lines under the BaseCommunicator tag by substring, so a short part can match
		// several URLs.
		return ShadowLog.getLogsForTag("BaseCommunicator").stream().filter(log -> log.msg.contains(part)).count();
	}

	/** Runs until done says so, for at most 10 s. */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		// 500 steps of 20 ms make up the 10 s. On timeout it returns quietly, so the caller has to
		// assert the condition itself.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			run(20);
		}
	}

	/** Presses the action bar's home button, the drawer toggle, and lets the drawer slide. */
	public static void pressHome(android.app.Activity activity) throws InterruptedException {
		View home = activity.findViewById(android.R.id.home);
		// The home view may sit inside a clickable parent, so this climbs until it reaches one
		// that handles clicks.
		while (!home.isClickable()) {
			home = (View) home.getParent();
		}
		home.performClick();
		runDrawing(activity.findViewById(R.id.drawer_layout), 600);
	}

	/** Opens the drawer and taps the channel button with this id, as a person picks a channel. */
	public static void channel(android.app.Activity activity, int button) throws InterruptedException {
		pressHome(activity);
		activity.findViewById(button).performClick();
		runDrawing(activity.findViewById(R.id.drawer_layout), 600);
	}

	/** After a tap that watches live: the player has the live video (901) and its position moves on with the clock. */
	public static void assertPlaysLive(PlayActivity play) throws InterruptedException {
		run(3000);
		PlayerBase player = (PlayerBase) play.findViewById(R.id.player_base);
		assertEquals(901, player.getVideo().getId());
		long at = player.getCurrentPosition();
		run(3000);
		// Requires more than 2000 ms of progress over 3000 ms of running: from position 10000, the
		// check needs a position above 12000.
		assertTrue(at + " then " + player.getCurrentPosition(), player.getCurrentPosition() > at + 2000);
	}

	/** Lets the main looper's clock (playback, timers) run this long at once, then runs briefly for the network. */
	public static void skip(long millis) throws InterruptedException {
		// Math.max turns a negative length into 0, so callers may pass a computed remaining time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(millis, 0)));
		run(300);
	}

	/** The host's media player: the streams at these URLs last mainMillis, anything else (ads) adMillis. */
	public static void media(final int mainMillis, final int adMillis, String... urls) {
		final Set<DataSource> main = new HashSet<DataSource>();
		for (String url : urls) {
			main.add(DataSource.toDataSource(url));
		}
		// Each MediaInfo gets the chosen duration and a preparation delay of 100 ms; the set
		// lookup relies on DataSource equality for the same URL.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(main.contains(ds) ? mainMillis : adMillis, 100));
	}

	/** The URI the player under the view plays, or null. */
	public static String playing(View v) {
		if (v instanceof PlayVideoView) {
			// A PlayVideoView ends the search on its branch: it gives its own URI, or null when
			// none is set, and its children are not searched.
			return ((PlayVideoView) v).getVideoUri() != null ? ((PlayVideoView) v).getVideoUri().toString() : null;
		}
		String uri = null;
		// Searches the children depth-first and stops at the first non-null URI, so a video view
		// without a URI lets later siblings be searched.
		for (int i = 0; v instanceof ViewGroup && uri == null && i < ((ViewGroup) v).getChildCount(); i++) {
			uri = playing(((ViewGroup) v).getChildAt(i));
		}
		return uri;
	}

	/** Taps the video with this id among the latest episodes, then Watch in its info dialog. */
	public static void watchLatest(PlayActivity play, long videoId) throws InterruptedException {
		ListView list = (ListView) play.findViewById(R.id.contentview_latest_episodes).findViewById(R.id.content_view_content);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row with that id is clicked, not only the first, each with no row view and
			// with its position as both position and id.
			if (((Video) list.getAdapter().getItem(i)).getId() == videoId) {
				list.performItemClick(null, i, i);
			}
		}
		run(300);
		// The dialog that click opened is the latest one, so its Watch button is found there.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_episode_view).performClick();
	}

	/** Taps the drawer item showing this text. */
	public static void drawer(android.app.Activity activity, String text) throws InterruptedException {
		ListView menu = (ListView) activity.findViewById(R.id.listview);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// getView inflates a fresh row for each item, and the match is a substring of that
			// row's text dump. A text that is part of a longer item text also matches, and the
			// first match wins.
			if (texts(menu.getAdapter().getView(i, null, menu)).contains(text)) {
				menu.performItemClick(null, i, i);
				run(300);
				return;
			}
		}
		fail("no drawer item " + text);
	}

	/** Runs until the activity starts another one; returns that intent. */
	public static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 250 && next == null; i++) {
			run(20);
			// Polls up to 250 times, about 5 s. getNextStartedActivity hands each started intent
			// out once, and assertNotNull fails the test when none came.
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(next);
		return next;
	}

	/** The launcher start: StartActivity loads the channel config and hands over to PlayActivity. */
	public static PlayActivity start(Intent launch) throws InterruptedException {
		return launch(launch).get();
	}

	/** As start, giving the PlayActivity's controller for its lifecycle. */
	public static ActivityController<PlayActivity> launch(Intent launch) throws InterruptedException {
		// The host's part: a device has an id, an accelerometer, and networks with type names.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// Without an accelerometer, WindowOrientationListener and ShakeDetector never register
		// their listeners.
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		for (NetworkInfo ni : ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			// Sets each network's type name field by reflection: WIFI for the Wi-Fi type and
			// MOBILE for every other type.
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		// PlayActivity is built from the very intent that StartActivity started, extras included.
		ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, nextStarted(start)).setup();
		run(2000);
		return play;
	}

	/** Clicks the visible view under root that shows this text (or has it as description) as a person would: its nearest clickable parent, or its list row. */
	public static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull(text, v);
		// Climbs to the nearest clickable ancestor, stopping at a list row, which is a view whose
		// parent is an AdapterView.
		while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.isClickable()) {
			v.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			// Rows are clicked through their list, so its item click listener gets the row's
			// position and id.
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
	}

	private static View find(View v, String text) {
		// An invisible or gone view hides its whole subtree from the search.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// && binds tighter than ||, so either a TextView's text or any view's content description
		// may match; matches are exact.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) || text.equals(String.valueOf(v.getContentDescription()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the drawer item with this title. */
	public static void drawer(android.app.Activity activity, int title) throws InterruptedException {
		drawer(activity, activity.getString(title));
	}

	/** Logs in as a person does: drawer "Log in", the settings dialog's Login button, the login dialog. */
	public static void login(android.app.Activity activity, String email, String password) throws InterruptedException {
		drawer(activity, se.evtetra.R.string.nav_drawer_login);
		// Both dialogs use R.id.btn_login, so the latest dialog is looked up again after each step
		// to reach the right one.
		ShadowDialog.getLatestDialog().findViewById(se.evtetra.R.id.btn_login).performClick();
		android.app.Dialog login = ShadowDialog.getLatestDialog();
		((TextView) login.findViewById(se.evtetra.R.id.edt_email)).setText(email);
		((TextView) login.findViewById(se.evtetra.R.id.edt_password)).setText(password);
		login.findViewById(se.evtetra.R.id.btn_login).performClick();
		run(1500);
	}

	/** The visible texts under the view, one a line, indented by depth. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb, "");
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only TextViews with text are written, and invisible subtrees are skipped, as in find.
		// Each level adds one space of indent, and the root has none.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(indent).append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb, indent + " ");
			}
		}
	}
}
