/*
 * Generic dialog with an optional title, a description and one action button, all given as string
 * resource ids. The button always dismisses the dialog and then calls the optional listener.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import se.evtetra.R;

public class InfoDialog extends BaseDialog
{
    public InfoDialog(Context context, int title, int description, int button, final View.OnClickListener clickListener)
    {
        super(context);
        setContentView(R.layout.dialog_info);

        // A title id of 0 or below hides the title view instead of setting its text.
        if (title > 0)
            ((TextView) findViewById(R.id.txt_title)).setText(title);
        else
            findViewById(R.id.txt_title).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txt_description)).setText(description);

        TextView btn = (TextView) findViewById(R.id.btn_action);
        btn.setText(button);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Because the dialog is dismissed first, the listener runs after it has closed.
                dismiss();
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });
    }
}
