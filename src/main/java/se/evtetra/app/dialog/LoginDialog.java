/*
 * Collects an email and password and either signs the user in through UserManager or, when the
 * email field starts with the custom server prefix string, switches the API base URL instead. A
 * normal login shows the progress view and registers this dialog as the listener, so
 * onUserLoggedIn or onUserLoginError later hide the progress view again. Switching servers logs
 * the user out and restarts StartActivity with a cleared activity stack.
 */
package se.evtetra.app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.app.activity.StartActivity;
import se.evtetra.manager.UserManager;
import se.evtetra.stat.Tracker;
import se.evtetra.util.Util;

/**
 * Dialog to login or enter debug server.
 */
public class LoginDialog extends BaseDialog implements UserManager.UserEventListener {

    private EditText mEdtEmail;
    private EditText mEdtPassword;

    /**
     * Progress overlay shown while a login request is outstanding; only the login callbacks hide
     * it again.
     */
    private View mLoadingView;

    public LoginDialog(final Context context) {
        super(context);

        setContentView(R.layout.dialog_login);

        mEdtEmail = (EditText) findViewById(R.id.edt_email);
        mEdtPassword = (EditText) findViewById(R.id.edt_password);

        mLoadingView = findViewById(R.id.container_progress);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                login();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the dialog is shown, so each display counts as one page view.
        Tracker.DEFAULT.trackPageView(getContext().getString(R.string.comscore_page_name_login_native));
    }

    @SuppressLint("InlinedApi")
    private void login() {
        // Both fields are trimmed, so a password with leading or trailing spaces is sent without
        // them.
        String email = mEdtEmail.getText().toString().trim();
        String password = mEdtPassword.getText().toString().trim();

        // The prefix match ignores case because the email is lowercased before comparing; the text
        // after the prefix becomes the host, e.g. the prefix followed by " example.org" gives
        // "example.org", also lowercased including any path.
        if (!TextUtils.isEmpty(email)
                && email.toLowerCase().startsWith(getContext().getString(R.string.custom_server_format))) {
            /*
             * We've detected a special hostname format entered into the email field, which means we should continue to
             * apply the new server URL instead of actually performing a login operation.
             */
            String host = email.toLowerCase().substring(
                    getContext().getString(R.string.custom_server_format).length()).trim();
            // An empty remainder means only the prefix was typed, which resets to the default base
            // URL instead of setting a debug server.
            if (host.length() > 0) {
                try {
                    new URL(host);
                } catch (final MalformedURLException e) {
                    e.printStackTrace();
                    host = "http://" + host; // Try adding "http://"
                }
                try {
                    final URL url = new URL(host);
                    // Rebuilding through the multi-argument URI constructor quotes characters that
                    // are illegal in URIs, so the stored server string is encoded.
                    final URI uri = new URI(url.getProtocol(), url.getUserInfo(),
                            url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                    final URL hostUrl = uri.toURL();
                    Communicator.setDebugServer(hostUrl.toString(), getContext());
                    showShortToast(String.format(
                            getContext().getString(R.string.custom_server_applying), hostUrl.toString()));
                } catch (final Exception e) {
                    // Any parse failure leaves the dialog open with its input so the user can
                    // correct it, and nothing is logged out.
                    showShortToast("Bad hostname format.");
                    e.printStackTrace();
                    return; // do not proceed
                }
            } else {
                Communicator.resetBaseUrl(getContext());
                showShortToast(R.string.custom_server_resetting);
            }

            // Both the set and reset paths continue here: the old session is dropped and the app
            // restarted from StartActivity so later requests use the new base URL.
            Util.hideKeyboard(mEdtPassword);
            mEdtPassword.clearFocus();
            dismiss();
            clearFields();
            UserManager.logout();
            final Intent intent = new Intent(getContext(), StartActivity.class);
            // NEW_TASK lets the start work from any context; together with CLEAR_TOP and, from
            // Honeycomb on, CLEAR_TASK, the existing activity stack is cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            getContext().startActivity(intent);
        } else if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            Util.hideKeyboard(mEdtPassword);
            mEdtPassword.clearFocus();

            mLoadingView.setVisibility(View.VISIBLE);
            // The result arrives later through this dialog's UserEventListener callbacks.
            UserManager.login(email, password, this);
        } else {
            showShortToast(R.string.toast_login_input_error);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Called after a successful login or a server switch, so reopening the dialog starts with
     * empty fields.
     */
    private void clearFields() {
        mEdtEmail.setText("");
        mEdtPassword.setText("");
    }

    @Override
    public void onUserLoggedIn() {
        showShortToast(R.string.toast_login_success);
        dismiss();
        clearFields();
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Logout events need no handling in this dialog.
     */
    @Override
    public void onUserLoggedOut() {
    }

    @Override
    public void onUserLoginError(final String errorMessage) {
        // The entered email and password stay in place so the user can retry; only the progress
        // view is hidden.
        showShortToast(R.string.toast_login_failed);
        mLoadingView.setVisibility(View.GONE);
    }
}
