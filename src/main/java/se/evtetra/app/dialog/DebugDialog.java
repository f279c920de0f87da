/*
 * Debug dialog for switching the API between a production base URL and a test base URL. A spinner
 * lists the two display names and preselects the test entry when Communicator reports the debug
 * server is in use. Pressing change stores the chosen host, logs out and resets channel data. It
 * then restarts StartActivity in a fresh task.
 */
package se.evtetra.app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.app.activity.StartActivity;
import se.evtetra.manager.ChannelManager;
import se.evtetra.manager.UserManager;

public class DebugDialog extends BaseDialog
{
    /**
     * Display names run parallel to mHosts: index 0 pairs with the release URL and index 1 with
     * the debug URL.
     */
    private String[] mNames = new String[]{
            "Produktion",
            "Test"
    };

    private String[] mHosts;

    public DebugDialog(Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_debug);

        // Built in onCreate because it needs the Context's string resources. It must keep the same
        // length and order as mNames.
        mHosts = new String[]{
                getContext().getString(R.string.api_baseurl_release),
                getContext().getString(R.string.api_baseurl_debug)
        };

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // The adapter's contents come only from mNames. The resource id 0 given to the super
        // constructor is not relied on, because both view methods inflate their own platform
        // layouts.
        spinner.setAdapter(new ArrayAdapter<String>(getContext(), 0)
        {
            @Override
            public int getCount() {
                return mNames.length;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_item, null);
                v.setText(mNames[position]);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, null);
                v.setText(mNames[position]);
                return v;
            }
        });

        // Without this the spinner stays at position 0, the production entry.
        if(Communicator.isUsingDebugServer(getContext()))
            spinner.setSelection(1);

        findViewById(R.id.btn_change).setOnClickListener(new View.OnClickListener()
        {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v)
            {
                // The selected spinner position indexes mHosts directly, so it depends on the
                // parallel order with mNames.
                Communicator.setDebugServer(mHosts[spinner.getSelectedItemPosition()], getContext());

                // Session and channel state are cleared so nothing from the previous server
                // carries into the restarted app.
                UserManager.logout();
                ChannelManager.reset();

                dismiss();

                Intent i = new Intent(getContext(), StartActivity.class);
                // NEW_TASK lets the dialog's Context launch the activity. On Honeycomb and later,
                // CLEAR_TASK also removes the existing activities, so the app restarts from
                // StartActivity alone.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getContext().startActivity(i);
            }
        });
    }

    @Override
    public void show()
    {
        super.show();
    }
}
