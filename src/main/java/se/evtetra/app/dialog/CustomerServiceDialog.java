/*
 * Dialog offering two email buttons, one for customer service and one for customer support. Each
 * click passes the matching address to Util.sendFeedback with an empty third argument, then closes
 * the dialog.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import se.evtetra.R;
import se.evtetra.manager.ChannelManager;
import se.evtetra.util.Util;

public class CustomerServiceDialog extends BaseDialog implements View.OnClickListener {
    public CustomerServiceDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_customer_service);

        TextView descriptionTextView = (TextView) findViewById(R.id.txt_customer_support_description);
        // Every "$appname" in the layout's description is replaced with the app name that
        // ChannelManager supplies, because String.replace substitutes all occurrences.
        descriptionTextView.setText(descriptionTextView.getText().toString().replace("$appname", context.getResources().getString(ChannelManager.Resources.Strings.getAppName())));

        findViewById(R.id.btn_email_customer_service).setOnClickListener(this);
        findViewById(R.id.btn_email_customer_support).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();

        int id = v.getId();
        if(id == R.id.btn_email_customer_service)
            Util.sendFeedback(context, context.getString(ChannelManager.Resources.Strings.getCustomerServiceMailAddress()), "");
        else if(id == R.id.btn_email_customer_support)
            Util.sendFeedback(context, context.getString(R.string.customer_support_mail_address), "");

        // Dismisses after either branch, and also when the id matches neither button.
        dismiss();
    }
}
