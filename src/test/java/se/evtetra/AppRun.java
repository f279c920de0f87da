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
		// and its networks have type names.
		for (NetworkInfo ni : ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, nextStarted(start)).setup().get();
		run(2000);
		return play;
	}

	/** Taps the shown view with this text (or content description) as a person does: a list row, or the nearest clickable view. */
	public static boolean click(View v, String text) {
		if (!v.isShown()) {
			return false;
		}
		if (text.equals(String.valueOf(v instanceof TextView ? ((TextView) v).getText() : null)) || text.equals(String.valueOf(v.getContentDescription()))) {
			for (View c = v; ; c = (View) c.getParent()) {
				if (c.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) c.getParent();
					int position = list.getPositionForView(c);
					return list.performItemClick(c, position, list.getItemIdAtPosition(position));
				}
				if (c.isClickable() || !(c.getParent() instanceof View)) {
					return c.performClick();
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (click(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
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
