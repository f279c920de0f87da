/*
 * Static helpers that build two dialogs. The first is a non-cancelable network error alert whose
 * retry and exit buttons both report to one listener. The second is a premium info dialog.
 */
package se.evtetra.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import se.evtetra.R;

public class DialogFactory
{
    public static Dialog createNetworkProblemDialog(Context context, DialogInterface.OnClickListener listener)
    {
        // The shared listener tells retry from exit by its which argument (positive or negative
        // button). With cancelable set to false, the back key does not close the alert.
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_network_error_title)
                .setMessage(R.string.dialog_network_error_message)
                .setPositiveButton(R.string.dialog_retry, listener)
                .setNegativeButton(R.string.dialog_exit, listener)
                .setCancelable(false)
                .create();
    }

    public static Dialog createPremiumInfoDialog(Context context)
    {
        return new InfoDialog(context, R.string.dialog_premium_title, R.string.dialog_premium_description, R.string.dialog_premium_button, null);
    }
}
