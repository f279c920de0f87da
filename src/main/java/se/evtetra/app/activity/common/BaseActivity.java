/*
 * Base activity for the app's screens. A screen that is not the package's launch activity gets an
 * action bar home item, and pressing it restarts the launch activity. The window uses an RGBX_8888
 * format with dithering, and from Honeycomb on the native action bar is styled through this
 * class's own callback methods. Subclasses can return true from shouldExpandActionBarTextViews so
 * that every text view in the native action menu view becomes visible. Helpers show a dialog
 * fragment under a fixed tag, and show short or long toasts.
 */
package se.evtetra.app.activity.common;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import se.evtetra.R;
import se.evtetra.app.activity.common.sherlock.style.NativeActionBarStyle;
import se.evrato.droidkit.widget.CustomFontTextView;

public class BaseActivity extends SherlockFragmentActivity implements NativeActionBarStyle.Callback {

	private static final String DIALOG_TAG_ALERT = "DIALOG_TAG_ALERT";

	/**
	 * The dialog is shown only while the activity is not finishing and no fragment already holds
	 * the alert tag, so a call made while one is showing is ignored.
	 */
	public void showDialogFragment(DialogFragment dialogFragment) {
		if (!isFinishing()) {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Fragment prev = fm.findFragmentByTag(DIALOG_TAG_ALERT);
			if (prev == null) {
				dialogFragment.show(fm, DIALOG_TAG_ALERT);
				ft.commit();
			}
		}
	}

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		// The launch activity gets no home button, since home would only start that same activity
		// again.
		if (!isHome()) {
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		getWindow().setFormat(PixelFormat.RGBX_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		// This activity is passed as the Callback, so the style methods below receive the native
		// title and action views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			NativeActionBarStyle.apply(this, this);
		}
	}

	protected boolean isHome() {
		boolean home = false;
		// Resolves the package's launch intent to the activities that can handle it, and checks
		// whether this runtime class, which may be a subclass, is among them; with no match it
		// stays false.
		final List<ResolveInfo> launchActivities = getPackageManager().queryIntentActivities(getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
		for (final ResolveInfo launchActivity : launchActivities) {
			if (getClass().getName().equals(launchActivity.activityInfo.name)) {
				home = true;
				break;
			}
		}
		return home;
	}

	/**
	 * Starts the package's launch activity in a task cleared of the running screens. The action
	 * bar's home item uses this.
	 */
	protected void goHome() {
		final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	@Override
	public void styleNativeActionBarTitleView(TextView tv) {
		CustomFontTextView.Style.applyStyle(tv, R.style.ActionBarTitleNativeTarget);
	}

	@Override
	public void styleNativeActionBarSubTitleView(TextView tv) {
		// intentionally empty
	}

	@Override
	public void styleNativeActionBarTextView(TextView tv) {
		// intentionally empty
	}

	/**
	 * Walks the tree depth first. A TextView is made visible and not searched further; null and
	 * any other non-group view are skipped.
	 */
	protected void expandTextViews(View v) {
		if (v == null) {
			// nothing to do
		} else if (v instanceof TextView) {
			v.setVisibility(View.VISIBLE);
		} else if (v instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				expandTextViews(vg.getChildAt(i));
			}
		}
	}

	protected boolean shouldExpandActionBarTextViews() {
		return false;
	}

	private static Class<?> sActionMenuViewClass;

	{
		// Runs for each new instance. When the class can't be loaded, the field stays null and
		// styleNativeActionBarView changes nothing.
		try {
			sActionMenuViewClass = Class.forName("com.android.internal.view.menu.ActionMenuView");
		} catch (Exception ignore) {
			sActionMenuViewClass = null;
		}
	}

	private ViewGroup.OnHierarchyChangeListener mActionMenuHierarchyChangeListener = new ViewGroup.OnHierarchyChangeListener() {

		@Override
		public void onChildViewRemoved(View parent, View child) {
			// intentionally empty
		}

		@Override
		public void onChildViewAdded(View parent, View child) {
			expandTextViews(child);
		}
	};

	@Override
	public void styleNativeActionBarView(View v) {
		if (shouldExpandActionBarTextViews()) {
			// Only the action menu view is touched. The listener also expands items added to it
			// after this walk.
			if (v != null && sActionMenuViewClass != null && sActionMenuViewClass.isAssignableFrom(v.getClass())) {
				final ViewGroup vg = (ViewGroup) v;
				vg.setOnHierarchyChangeListener(mActionMenuHierarchyChangeListener);
				expandTextViews(v);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// Every item other than home goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				goHome();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void notImplemented() {
		showShortToast("Under konstruktion");
	}

	public void showShortToast(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	public void showLongToast(String message) {
		showToast(message, Toast.LENGTH_LONG);
	}

	private void showToast(String message, int lengthType) {
		Toast.makeText(this, message, lengthType).show();
	}

	public void showShortToast(int messageResId) {
		showToast(messageResId, Toast.LENGTH_SHORT);
	}

	public void showLongToast(int messageResId) {
		showToast(messageResId, Toast.LENGTH_LONG);
	}

	private void showToast(int messageResId, int lengthType) {
		Toast.makeText(this, messageResId, lengthType).show();
	}

}
