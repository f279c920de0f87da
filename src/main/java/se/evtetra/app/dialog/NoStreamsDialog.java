/*
 * Lists the reasons a stream could not be played and offers ways onward: closing, logging in by
 * email or Facebook, or reading about premium. Each button dismisses this dialog through
 * dismiss(boolean), which tells PlayActivity whether to reset the video on dismissal. The close
 * path passes true, while the paths that open another screen pass false. The login and premium
 * dialogs are given a shared dismiss listener, so the reset happens later, when that dialog
 * closes, if the user is not premium.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import se.evtetra.R;
import se.evtetra.app.activity.FacebookLoginActivity;
import se.evtetra.app.activity.PlayActivity;
import se.evtetra.manager.ChannelManager;
import se.evtetra.manager.UserManager;
import se.evtetra.stat.Tracker;

/**
 * Dialog used when no streams have been displayed. It represents all reasons for being blocked.
 */
public class NoStreamsDialog extends BaseDialog implements View.OnClickListener {

    private ViewGroup mReasons;
    private View mBtnClose, mBtnLogin, mBtnLoginFacebook, mBtnPremium;

    /**
     * Created on the first login tap and then reused, so the shared dismiss listener is attached
     * only once.
     */
    private LoginDialog mLoginDialog;
    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * Padding in pixels applied to every reason row, read once from dimension resources.
     */
    private int mPadding;

    public NoStreamsDialog(final Context context) {
        super(context);


        setContentView(R.layout.dialog_no_streams);

        mBtnClose = findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(this);

        mBtnPremium = findViewById(R.id.btn_info_about_premium);
        mBtnPremium.setOnClickListener(this);

        mBtnLogin = findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);

        mBtnLoginFacebook = findViewById(R.id.btn_login_facebook);
        mBtnLoginFacebook.setOnClickListener(this);

        mReasons = (ViewGroup) findViewById(R.id.error_reasons);

        mPadding = getContext().getResources().getDimensionPixelSize(R.dimen.padding_default_xsmall);

        // Attached to follow-up dialogs: a user who became premium while they were open keeps the
        // video, and for anyone else it is reset.
        mDismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (!UserManager.isPremiumSubscriber()) {
                    PlayActivity.resetVideo();
                }
            }
        };
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btn_login:
                if (mLoginDialog == null) {
                    mLoginDialog = new LoginDialog(getContext());
                    mLoginDialog.setOnDismissListener(mDismissListener);
                }
                mLoginDialog.show();
                // Passing false defers the reset decision to the login dialog's dismiss listener.
                dismiss(false);
                break;
            case R.id.btn_login_facebook:
                Tracker.DEFAULT.trackPageView(getContext().getString(R.string.comscore_page_name_login_facebook));
                // No dismiss listener is passed on for this path, so only the false flag set here
                // applies.
                getContext().startActivity(new Intent(getContext(), FacebookLoginActivity.class));
                dismiss(false);
                break;
            case R.id.btn_info_about_premium:
                AboutPremiumDialog premiumDialog = new AboutPremiumDialog(getContext());
                premiumDialog.setOnDismissListener(mDismissListener);
                premiumDialog.show();
                dismiss(false);
                break;
        }
    }

    public void setReasons(final List<String> reasons) {
        // Rows from an earlier call are removed first, so repeated calls replace the list rather
        // than append to it.
        mReasons.removeAllViews();

        // Null or empty input still shows one generic row, so the list is never blank.
        if (reasons == null || reasons.isEmpty()) {
            TextView tv = new TextView(getContext());
            tv.setPadding(mPadding, mPadding, mPadding, mPadding);
            tv.setText(R.string.dialog_could_not_play_stream);
            mReasons.addView(tv);
        } else {
            for (String reason : reasons) {
                TextView tv = new TextView(getContext());
                tv.setText(reason);
                tv.setPadding(mPadding, mPadding, mPadding, mPadding);
                mReasons.addView(tv);
            }

        }
    }

    @Override
    public void dismiss() {
        dismiss(true);
    }

    /**
     * The flag is stored on PlayActivity before dismissing, so it is already in place while the
     * dismissal is handled.
     */
    private void dismiss(boolean resetVideo) {
        PlayActivity.setResetOnDialogDismiss(resetVideo);
        super.dismiss();
    }

    @Override
    public void cancel() {
        // The isShowing check skips cancelling an already hidden dialog; an open login dialog is
        // dismissed in either case.
        if (isShowing()) {
            super.cancel();
        }
        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        }
    }

    /**
     * Only the two login buttons and the close button are toggled, and the premium info button
     * keeps its visibility; close is shown exactly when the login buttons are hidden.
     */
    public void showLoginPremiumButton(final boolean show) {
        mBtnLogin.setVisibility(show ? View.VISIBLE : View.GONE);
        mBtnLoginFacebook.setVisibility(show ? View.VISIBLE : View.GONE);
        mBtnClose.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        TextView loginButton = (TextView) findViewById(R.id.btn_login);
        loginButton.setText(ChannelManager.Resources.Strings.getLoginButtonTitle());
        loginButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, ChannelManager.Resources.Drawables.getLoginButtonLogo(), 0);
    }
}
