/*
 * Dialog base that drops the title bar and wraps Toast for short messages.
 */
package se.evtetra.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Toast;

/**
 * Base of the app's dialogs: no title bar, and the toast helpers that the dialogs use.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context);
		// Must come before any content is added, so subclasses call setContentView only after this
		// super constructor returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void showShortToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	public void showShortToast(int messageResId) {
		Toast.makeText(getContext(), messageResId, Toast.LENGTH_SHORT).show();
	}
}
