/*
 * Fixed InfoDialog: every constructor argument is a constant, so each instance shows the same
 * texts.
 */
package se.evtetra.app.dialog;

import android.content.Context;

import se.evtetra.R;

/**
 * Tells that the video could not be played; the button closes it.
 */
public class ErrorPlayingDialog extends InfoDialog {

	public ErrorPlayingDialog(Context context) {
		super(context, 0, R.string.dialog_error_playing_description, R.string.dialog_close, null);
	}
}
