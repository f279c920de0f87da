/*
 * Dialog for choosing between regular login and Facebook login. Regular login opens a LoginDialog.
 * Facebook login records a page view and starts FacebookLoginActivity. Either choice dismisses
 * this chooser.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import se.evtetra.R;
import se.evtetra.app.activity.FacebookLoginActivity;
import se.evtetra.manager.ChannelManager;
import se.evtetra.stat.Tracker;

public class LoginChooserDialog extends BaseDialog implements View.OnClickListener
{
    /**
     * Created on the first regular-login click and reused after that.
     */
    private LoginDialog mLoginDialog;

    public LoginChooserDialog(Context context)
    {
        super(context);
        setContentView(R.layout.dialog_login_chooser);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_login_facebook).setOnClickListener(this);
    }

    @Override
    public void cancel() {
        // Cancelling also dismisses the LoginDialog if it is still showing, since the chooser
        // itself is already dismissed once that dialog opens.
        if (isShowing())
            super.cancel();
        if (mLoginDialog != null && mLoginDialog.isShowing())
            mLoginDialog.dismiss();
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        if (id == R.id.btn_login) {
            if (mLoginDialog == null)
                mLoginDialog = new LoginDialog(getContext());
            // The LoginDialog is shown before this chooser is dismissed.
            mLoginDialog.show();
            dismiss();
        } else if (id == R.id.btn_login_facebook) {
            Tracker.DEFAULT.trackPageView(getContext().getString(R.string.comscore_page_name_login_facebook));
            getContext().startActivity(new Intent(getContext(), FacebookLoginActivity.class));
            dismiss();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The button text and its right-hand logo come from ChannelManager each time the dialog
        // attaches to a window.
        TextView loginButton = (TextView) findViewById(R.id.btn_login);
        loginButton.setText(ChannelManager.Resources.Strings.getLoginButtonTitle());
        loginButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, ChannelManager.Resources.Drawables.getLoginButtonLogo(), 0);
    }
}
