/*
 * Dialog showing a beta notice whose title and description come from ChannelManager's string
 * resources. Pressing OK records through UserManager that the notice was seen, then dismisses the
 * dialog.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import se.evtetra.R;
import se.evtetra.manager.ChannelManager;
import se.evtetra.manager.UserManager;

public class BetaNoticeDialog extends BaseDialog
{
    public BetaNoticeDialog(final Context context) {
        super(context);
        setContentView(R.layout.dialog_beta_notice);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager.updateLastSeenBetaNotice();
                dismiss();
            }
        });
    }

    /**
     * The texts are filled in on window attach rather than in the constructor, so each attach
     * reads ChannelManager's current strings.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((TextView) findViewById(R.id.txt_title)).setText(ChannelManager.Resources.Strings.getBetaDialogTitle());
        ((TextView) findViewById(R.id.txt_description)).setText(ChannelManager.Resources.Strings.getBetaDialogDescription());
    }
}
