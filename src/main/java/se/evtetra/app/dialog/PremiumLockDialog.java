/*
 * Shows a premium lock message whose close button stays disabled for a countdown. Each time the
 * dialog starts, resetCountdown disables the button and a Handler message loop ticks once per
 * second. Each tick updates the button label with the remaining seconds until it reaches zero and
 * re-enables the button. onStop removes pending ticks, so no loop keeps running while the dialog
 * is stopped.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import se.evtetra.R;
import se.evrato.droidkit.util.Logger;

/**
 * Dialog displayed when premium locked content is displayed.
 */
public class PremiumLockDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Seconds left in the running countdown, decremented by each handler tick.
     */
    private int mCount;
    /**
     * Configured countdown length, copied into mCount on every start.
     */
    private int mCountTime;

    private TextView mMessage;
    private TextView mBtnClose;
    private View mBtnLogin, mBtnPremium;

    private Handler mCountDownHandler;

    public PremiumLockDialog(final Context context, final String message) {
        this(context, message, 0);
    }

    /**
     * Constructor for the premium lock dialog. It displays the message in the string. The close button is disabled
     * for the set amount of seconds.
     *
     * @param context            the context
     * @param message            the message to display
     * @param countdownInSeconds the amount of seconds the close button stays disabled
     */
    public PremiumLockDialog(final Context context, final String message, final int countdownInSeconds) {
        super(context);

        mCount = mCountTime;
        mCountTime = countdownInSeconds;

        setContentView(R.layout.dialog_premium_lock);

        mBtnClose = (TextView) findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(this);

        mBtnLogin = findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);

        mBtnPremium = findViewById(R.id.btn_info_about_premium);
        mBtnPremium.setOnClickListener(this);

        mMessage = (TextView) findViewById(R.id.msg_premium_lock);
        if (message != null) {
            mMessage.setText(message);
        }

        // The no-argument Handler is bound to the Looper of the thread creating the dialog, so the
        // ticks run there.
        mCountDownHandler = new Handler() {

            @Override
            public void handleMessage(final Message msg) {
                // With a countdown of 3 the first tick lowers mCount to 2 and shows "(2)", the
                // next shows "(1)" and the third reaches 0, drops the number and enables the
                // button about two seconds after start; a countdown of 0 enables it on the first
                // tick.
                mCount--;
                Logger.d(PremiumLockDialog.class, "HandleMessage. Count: " + mCount);
                mBtnClose.setText(
                        mCount > 0 ? (String.format(getContext().getString(R.string.btn_premium_on_one_device_close) + " (%d)", mCount)) :
                                getContext().getString(R.string.btn_premium_on_one_device_close));
                if (mCount > 0) {
                    sendEmptyMessageDelayed(0, 1000);
                } else {
                    mBtnClose.setEnabled(true);
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        resetCountdown();
        // Removing any pending tick before sending the first one keeps only one countdown loop
        // after repeated starts.
        mCountDownHandler.removeMessages(0);
        // The first tick runs without delay so the label updates immediately.
        mCountDownHandler.sendEmptyMessageDelayed(0, 0);
    }

    @Override
    protected void onStop() {
        mCountDownHandler.removeMessages(0);
        super.onStop();
    }

    @Override
    public void onClick(final View v) {
        // Every button only dismisses this dialog.
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btn_login:
                dismiss();
                break;
            case R.id.btn_info_about_premium:
                dismiss();
                break;
        }
    }


    /**
     * The close button is shown exactly when the login and premium buttons are hidden.
     */
    public void showLoginPremiumButton(final boolean show) {
        mBtnLogin.setVisibility(show ? View.VISIBLE : View.GONE);
        mBtnPremium.setVisibility(show ? View.VISIBLE : View.GONE);
        mBtnClose.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void resetCountdown() {
        mCount = mCountTime;
        mBtnClose.setEnabled(false);
    }
}
