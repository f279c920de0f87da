package se.evtetra;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.evtetra.app.activity.PlayActivity;
import se.evtetra.app.activity.StartActivity;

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

	/** As run, and draws the view's scroll animation (a drawer's slide) frame by frame, as the host's frames do not. */
	public static void runDrawing(View view, long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 20) {
			view.computeScroll();
			run(20);
		}
	}

	/** Presses the action bar's home button, the drawer toggle, and lets the drawer slide. */
	public static void pressHome(android.app.Activity activity) throws InterruptedException {
		View home = activity.findViewById(android.R.id.home);
		while (!home.isClickable()) {
			home = (View) home.getParent();
		}
		home.performClick();
		runDrawing(activity.findViewById(R.id.drawer_layout), 600);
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
		// The host's part: a device has an id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// and its networks have names (the app looks for "WIFI").
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo ni : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, nextStarted(start)).setup().get();
		run(2000);
		return play;
	}

	/** Clicks the visible view under root that shows this text (or has it as description) as a person would: its nearest clickable parent, or its list row. */
	public static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull(text, v);
		while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.isClickable()) {
			v.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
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
