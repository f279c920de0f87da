package se.evtetra;

import static org.junit.Assert.assertNotNull;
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
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import se.evtetra.api.model.Video;
import se.evtetra.app.activity.PlayActivity;
import se.evtetra.app.activity.StartActivity;
import se.evtetra.widget.video.player.internal.PlayVideoView;

/** Runs the app as a person starts it, on Robolectric as its host, against the stand-in server. */
public final class AppRun {

	private AppRun() {
	}

	/** Lets the app run for about this long: network on real time, the main looper's clock alongside. */
	public static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Runs until done says so, for at most 10 s. */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			run(20);
		}
	}

	/** Lets the main looper's clock (playback, timers) run this long at once, then runs briefly for the network. */
	public static void skip(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(millis, 0)));
		run(300);
	}

	/** The host's media player: the streams at these URLs last mainMillis, anything else (ads) adMillis. */
	public static void media(final int mainMillis, final int adMillis, String... urls) {
		final Set<DataSource> main = new HashSet<DataSource>();
		for (String url : urls) {
			main.add(DataSource.toDataSource(url));
		}
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(main.contains(ds) ? mainMillis : adMillis, 100));
	}

	/** The URI the player under the view plays, or null. */
	public static String playing(View v) {
		if (v instanceof PlayVideoView) {
			return ((PlayVideoView) v).getVideoUri() != null ? ((PlayVideoView) v).getVideoUri().toString() : null;
		}
		String uri = null;
		for (int i = 0; v instanceof ViewGroup && uri == null && i < ((ViewGroup) v).getChildCount(); i++) {
			uri = playing(((ViewGroup) v).getChildAt(i));
		}
		return uri;
	}

	/** Taps the video with this id among the latest episodes, then Watch in its info dialog. */
	public static void watchLatest(PlayActivity play, long videoId) throws InterruptedException {
		ListView list = (ListView) play.findViewById(R.id.contentview_latest_episodes).findViewById(R.id.content_view_content);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Video) list.getAdapter().getItem(i)).getId() == videoId) {
				list.performItemClick(null, i, i);
			}
		}
		run(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_episode_view).performClick();
	}

	/** Taps the drawer item showing this text. */
	public static void drawer(PlayActivity play, String text) throws InterruptedException {
		ListView menu = (ListView) play.findViewById(R.id.listview);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (texts(menu.getAdapter().getView(i, null, menu)).contains(text)) {
				menu.performItemClick(null, i, i);
			}
		}
		run(300);
	}

	/** Runs until the activity starts another one; returns that intent. */
	public static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 250 && next == null; i++) {
			run(20);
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
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		for (NetworkInfo ni : ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, nextStarted(start)).setup();
		run(2000);
		return play;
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
