/*
 * InfoDialog for premium information whose title and click action come from the current channel.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import se.evtetra.R;
import se.evtetra.manager.ChannelManager;
import se.evtetra.util.Util;

/**
 * Tells what premium gives; its button opens the channel's page for getting premium.
 */
public class AboutPremiumDialog extends InfoDialog {

	public AboutPremiumDialog(final Context context) {
		// The title resource is read once here and again on each onStart. The anonymous listener
		// captures the context, so a click opens the page with the constructor's context.
		super(context, ChannelManager.Resources.Strings.getPremiumInfoTitle(), R.string.dialog_premium_description,
				R.string.btn_get_premium, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.openGetPremiumWeb(context);
					}
				});
	}

	/** The title follows the channel on every show: the activity keeps the dialog across channel changes. */
	@Override
	protected void onStart() {
		super.onStart();
		((TextView) findViewById(R.id.txt_title)).setText(ChannelManager.Resources.Strings.getPremiumInfoTitle());
	}
}
