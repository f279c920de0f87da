/*
 * Presents account settings that reflect the current user state each time the dialog starts.
 * Signed-out users see login options, signed-in users see logout and account details, non-premium
 * users see a premium offer, and accounts connected to Facebook see a sharing checkbox. Buttons
 * open the login dialog, Facebook login or the premium info dialog, or log out, and each then
 * dismisses this dialog. Toggling the checkbox sends the new value to the server at once; a failed
 * save flips it back, with mCheckChangeFromUser keeping that revert from sending another request.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.UserData;
import se.evtetra.api.model.response.common.BasicResponse;
import se.evtetra.app.activity.FacebookLoginActivity;
import se.evtetra.manager.ChannelManager;
import se.evtetra.manager.UserManager;
import se.evtetra.stat.Tracker;
import se.evtetra.util.ListTagHandler;

/**
 * Dialog used when the user wants to access the settings. Most of the settings displayed in this dialog will take
 * action immediately on user interaction.
 */
public class SettingsDialog extends BaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    private View mContainerLogout, mContainerLogin, mBtnLoginFacebook, mBtnLogin, mBtnLogout, mContainerGetPremium,
            mLoadingView, mContainerShare, mContainerLoggedIn;
    private CheckBox mChkShareOnFacebook;

    /**
     * True while changes come from the user; it is set false just before a programmatic revert so
     * that onCheckedChanged skips exactly one callback.
     */
    private boolean mCheckChangeFromUser = true;
    /**
     * Created lazily and reused; cancel closes it if it is still showing.
     */
    private LoginDialog mLoginDialog;

    public interface OnVideoSettingChangeListener {
        void onVideoSettingChanged();
    }

    public SettingsDialog(final Context context) {
        super(context);

        setContentView(R.layout.dialog_settings);

        mContainerLogin = findViewById(R.id.container_login);
        mContainerLogout = findViewById(R.id.container_logout);
        mContainerLoggedIn = findViewById(R.id.container_logged_in);
        mContainerGetPremium = findViewById(R.id.container_get_premium);
        mContainerShare = findViewById(R.id.container_share_on_facebook);
        mLoadingView = findViewById(R.id.container_progress);

        mBtnLogin = findViewById(R.id.btn_login);
        mBtnLoginFacebook = findViewById(R.id.btn_login_facebook);
        mBtnLogout = findViewById(R.id.btn_logout);
        mChkShareOnFacebook = (CheckBox) findViewById(R.id.chk_share_on_facebook);

        mContainerGetPremium.findViewById(R.id.btn_get_premium).setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mBtnLoginFacebook.setOnClickListener(this);
        mBtnLogout.setOnClickListener(this);

        // The premium info string is HTML, parsed with ListTagHandler receiving the tags that
        // Html.fromHtml hands to a tag handler.
        final Spanned premiumInfo = Html.fromHtml(getContext().getString(R.string.get_premium_info_message), null,
                new ListTagHandler(getContext()));

        ((TextView) findViewById(R.id.txt_settings_premium_info)).setText(premiumInfo);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void cancel() {
        // Cancelling also dismisses a login dialog opened from here, even when this dialog itself
        // is already hidden.
        if (isShowing()) {
            super.cancel();
        }

        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tracker.DEFAULT.trackPageView(getContext().getString(R.string.comscore_page_name_settings));

        // All state is read again on each start, so changes made while the dialog was hidden, such
        // as a login, show up the next time it opens.
        boolean isLoggedIn = UserManager.hasSession();
        boolean isPremium = UserManager.isPremiumSubscriber();
        UserData userData = UserManager.getUserData();

        mContainerLogin.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        mContainerLogout.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        mContainerLoggedIn.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        mContainerGetPremium.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        // The sharing option appears only for a logged-in user whose account is connected to
        // Facebook.
        mContainerShare.setVisibility(isLoggedIn && userData.isConnectedToFacebook() ? View.VISIBLE : View.GONE);

        // The listener is detached while the stored value is applied, so setting the initial state
        // sends no request; a null UserData leaves the box unchecked.
        mChkShareOnFacebook.setOnCheckedChangeListener(null);
        mChkShareOnFacebook.setChecked(userData != null ? userData.isShareCommentsOnFacebook() : false);
        mChkShareOnFacebook.setOnCheckedChangeListener(this);

        // Username and customer type are filled only when logged in; for signed-out users the
        // container is hidden and keeps any earlier text.
        if (isLoggedIn) {
            ((TextView) mContainerLoggedIn.findViewById(R.id.txt_username)).setText(userData.getDisplayName());
            ((TextView) mContainerLoggedIn.findViewById(R.id.txt_customer_type)).setText(isPremium ?
                    R.string.settings_logged_in_info_premium : R.string.settings_logged_in_info_not_premium);
        }

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // No dismiss listener is attached to this login dialog.
                if (mLoginDialog == null) {
                    mLoginDialog = new LoginDialog(getContext());
                }
                mLoginDialog.show();
                dismiss();
                break;
            case R.id.btn_login_facebook:
                Tracker.DEFAULT.trackPageView(getContext().getString(R.string.comscore_page_name_login_facebook));
                getContext().startActivity(new Intent(getContext(), FacebookLoginActivity.class));
                dismiss();
                break;

            case R.id.btn_logout:
                // After logout the dialog only dismisses; its containers are refreshed from the
                // new state on its next start.
                UserManager.logout();
                dismiss();
                break;
            case R.id.btn_get_premium:
                new AboutPremiumDialog(getContext()).show();
                dismiss();
                break;
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {


        // A false flag means this callback comes from a setChecked revert below, not from the
        // user; the flag is consumed and no request is sent.
        if (!mCheckChangeFromUser) { // programmatic revert detected
            mCheckChangeFromUser = true; // reset state
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
            // The progress view stays visible until either callback finishes.
            Communicator.User.changeFacebookSettings(new ResponseListener<BasicResponse>() {
                @Override
                public void onResponse(final RequestFuture<?> request,
                                       final BasicResponse response) {
                    // Local user data is updated only when the server reports success. Otherwise
                    // the checkbox is reverted and the user told, as onError does.
                    if (response.getSuccess()) {
                        final UserData userData = UserManager.getUserData();
                        if (userData != null) {
                            userData.setShareCommentsOnFacebook(isChecked);
                        }
                    } else {
                        // The flag must be cleared before setChecked, because CompoundButton calls
                        // onCheckedChanged synchronously; without it the revert would send the
                        // opposite value to the server.
                        mCheckChangeFromUser = false;
                        buttonView.setChecked(!isChecked);
                        showShortToast(getContext().getString(R.string.dialog_settings_unable_to_save_settings));
                    }
                    mLoadingView.setVisibility(View.GONE);
                }

                @Override
                public void onError(final RequestFuture<?> request,
                                    final Throwable cause) {
                    // Same revert as a refused save: the flag is cleared first, then the box flips
                    // back, e.g. a failed enable unchecks it again.
                    mCheckChangeFromUser = false;
                    buttonView.setChecked(!isChecked); // revert the checkbox
                    showShortToast(getContext().getString(R.string.dialog_settings_unable_to_save_settings));
                    mLoadingView.setVisibility(View.GONE);
                }
            }, isChecked);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        TextView loginButton = (TextView) findViewById(R.id.btn_login);
        loginButton.setText(ChannelManager.Resources.Strings.getLoginButtonTitle());
        loginButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, ChannelManager.Resources.Drawables.getLoginButtonLogo(), 0);
        ((TextView) findViewById(R.id.txt_get_premium_title)).setText(ChannelManager.Resources.Strings.getPremiumInfoTitle());
    }
}
