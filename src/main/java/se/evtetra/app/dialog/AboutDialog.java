/*
 * Dialog whose layout holds a WebView that loads the current channel's about URL.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.webkit.WebView;

import se.evtetra.R;
import se.evtetra.manager.ChannelManager;

/**
 * Shows the current channel's about page.
 */
public class AboutDialog extends BaseDialog {

	public AboutDialog(Context context) {
		super(context);
		// The layout is set in the constructor, so findViewById in onStart finds web_about;
		// getAboutUrl yields a string resource id, which getString resolves.
		setContentView(R.layout.dialog_about);
	}

	/** Loads on every show: the activity keeps the dialog across channel changes. */
	@Override
	protected void onStart() {
		super.onStart();
		((WebView) findViewById(R.id.web_about)).loadUrl(getContext().getString(ChannelManager.Resources.Strings.getAboutUrl()));
	}
}
