/*
 * Thanks the user after the poll and offers to send feedback, either from a button or from the
 * feedback address shown as a link in the message; every click path ends by dismissing the dialog.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import se.evtetra.R;
import se.evtetra.manager.ChannelManager;
import se.evtetra.util.Util;

public class UnsupportedPollThanksDialog extends BaseDialog implements
		View.OnClickListener
{

	public UnsupportedPollThanksDialog(Context context)
	{
		super(context);
		setContentView(R.layout.dialog_unsupported_poll_thanks);
		findViewById(R.id.btn_send_feedback).setOnClickListener(this);
		findViewById(R.id.btn_done).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
			case R.id.btn_send_feedback:
				Util.sendFeedback(getOwnerActivity());
				break;
			case R.id.btn_done: break;
		}
		// Runs for both buttons, so the done button only closes the dialog.
		dismiss();
	}

	@Override
	public void onAttachedToWindow ()
	{
		super.onAttachedToWindow();

		String address = getContext().getString(R.string.feedback_mail_address);

		// The message resource, picked through ChannelManager, is formatted with the address and
		// parsed as HTML before the address is searched for in its plain text.
		SpannableString linkText = new SpannableString(Html.fromHtml
		(String.format(getContext().getString(
				ChannelManager.Resources.Strings.getUnsupportedPollThanks()), 
				address)));
		
		int linkStart = linkText.toString().indexOf(address);		
		if(linkStart != -1){							
			// The span's click is overridden so tapping the address calls the same feedback
			// routine as the button instead of opening the mailto target, then closes the dialog;
			// if the address is not found in the text, no link is added.
			linkText.setSpan(new URLSpan("mailto:" + address){
				@Override
				public void onClick(View widget)
				{
					Util.sendFeedback(getOwnerActivity());
					dismiss();
				}
			}, linkStart, linkStart + address.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		((TextView)findViewById(R.id.txt_info)).setText(linkText);
		((TextView)findViewById(R.id.txt_info)).setMovementMethod(LinkMovementMethod.getInstance());
	}

}
