/*
 * Shows a spinner while it requests the mobile config. A blocking config stops start-up with an
 * exit-only dialog; otherwise the config goes to ChannelManager and PlayActivity starts. A failed
 * request offers a retry, which sends the request again with a fresh listener, or an exit.
 */
package se.evtetra.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ProgressBar;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.BaseResponseListener;
import se.evtetra.api.model.response.MobileConfig;
import se.evtetra.app.activity.common.BaseActivity;
import se.evtetra.app.dialog.DialogFactory;
import se.evtetra.manager.ChannelManager;
import se.evrato.droidkit.util.Logger;

/**
 * Launcher: loads the channel config, then opens PlayActivity, handing on a VIEW intent.
 */
public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		setContentView(new ProgressBar(this));
		loadChannelConfig();
	}

	private void loadChannelConfig() {
		Communicator.getMobileConfig(new BaseResponseListener<MobileConfig>() {
			@Override
			public void onResponse(RequestFuture<?> request, MobileConfig config) {
				// The reply may arrive after the activity has begun closing; returning then avoids
				// showing a dialog or starting PlayActivity for it.
				if (isFinishing()) {
					return;
				}
				if (isBlocked(config)) {
					String message = config.getBlockMessage();
					// Not cancelable, so back cannot dismiss it; the only way out is the exit
					// button, which finishes the activity.
					new AlertDialog.Builder(StartActivity.this)
							.setMessage(message != null ? message : getString(R.string.start_version_blocked))
							.setPositiveButton(R.string.dialog_exit, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.setCancelable(false)
							.show();
					return;
				}
				ChannelManager.updateChannelConfig(config);
				startPlayActivity();
			}

			@Override
			public void onError(RequestFuture<?> request, Throwable error) {
				// Logged before the finishing check, so every failure reaches the log.
				Logger.w(StartActivity.this, "Channel config failed", error);
				if (isFinishing()) {
					return;
				}
				DialogFactory.createNetworkProblemDialog(StartActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							loadChannelConfig();
						} else {
							finish();
						}
					}
				}).show();
			}
		});
	}

	/**
	 * Blocked when the server sends a block message, or asks for a newer version than this one.
	 */
	private boolean isBlocked(MobileConfig config) {
		if (config.getBlockMessage() != null) {
			return true;
		}
		String minimum = config.getMinimumVersion();
		if (minimum == null) {
			return false;
		}
		String current;
		try {
			current = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// Compares the dotted numbers part by part from the left, and the first differing part
		// decides; a part missing from the current version counts as 0. Example: minimum 2.1
		// against 2.0.5 differs at the second part, 0 < 1, so it is blocked; minimum 2 against 2.3
		// ends the loop equal, so it is not. Every part must be a plain integer, or parseInt
		// throws NumberFormatException.
		String[] min = minimum.split("\\.");
		String[] cur = current.split("\\.");
		for (int i = 0; i < min.length; i++) {
			int m = Integer.parseInt(min[i].trim());
			int c = i < cur.length ? Integer.parseInt(cur[i].trim()) : 0;
			if (c != m) {
				return c < m;
			}
		}
		return false;
	}

	private void startPlayActivity() {
		Intent intent = new Intent(this, PlayActivity.class);
		Intent original = getIntent();
		// Only a VIEW intent's action and data are carried over; finishing keeps the spinner out
		// of the back stack.
		if (Intent.ACTION_VIEW.equals(original.getAction())) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(original.getData());
		}
		startActivity(intent);
		finish();
	}
}
