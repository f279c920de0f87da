/*
 * Shows a poll for unsupported devices. At construction it numbers its tagged choices. On vote it
 * sends the picked choice's number and text, plus a free comment, to tracking and feedback, then
 * swaps itself for a thanks dialog. The title is filled in once the dialog is attached to a
 * window.
 */
package se.evtetra.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.manager.ChannelManager;
import se.evtetra.stat.Tracker;
import se.evtetra.util.Util;

public class UnsupportedPollDialog extends BaseDialog implements View.OnClickListener
{

	private RadioGroup mRadioButtonGroup;

	public UnsupportedPollDialog(Context context)
	{
		super(context);
		View view =	getLayoutInflater().inflate(R.layout.dialog_unsupported_poll, null);
		setContentView(view);
		findViewById(R.id.btn_vote).setOnClickListener(this);
		
		// Each tagged view found has its string tag replaced by a running integer starting at 1,
		// so it no longer matches and the next search returns the following one; the loop stops
		// once no view carries the string tag. With three tagged views the choices become 1, 2 and
		// 3 in search order.
		View child = view.findViewWithTag(context.getString(R.string.unsupported_poll_choice_tag));
		int id = 0;
		while(child != null){
			id = id + 1;
			child.setTag(id);
			child = view.findViewWithTag(context.getString(R.string.unsupported_poll_choice_tag));
		}
		mRadioButtonGroup = (RadioGroup) findViewById(R.id.radioGroup1);
	}

	@Override
	public void onClick(View v)
	{
		
		// -1 means no radio button in the group is checked, so nothing is sent and the dialog
		// stays open.
		if(mRadioButtonGroup.getCheckedRadioButtonId() == -1){
			Toast.makeText(getContext(), R.string.poll_toast_no_selection, Toast.LENGTH_SHORT).show();
		}
		else{
			RadioButton choice = (RadioButton) findViewById(mRadioButtonGroup.getCheckedRadioButtonId());
			// The number parsed here is the integer the constructor stored as this button's tag.
			int choiceId = Integer.parseInt(choice.getTag().toString());
			String choiceText = choice.getText().toString();
			EditText commentText = (EditText) findViewById(R.id.comment);
			String comment = commentText.getText().toString();
			
			Tracker.DEFAULT.trackUnsupportedDevicePoll(choiceText, Util.getAppVersionCode(getContext()));
			Communicator.androidFeedback(choiceId, choiceText, comment, null);
			
			Dialog thanksDialog = new UnsupportedPollThanksDialog(getContext());
			// The owner activity is handed on only when this dialog has one.
			if(getOwnerActivity() != null){
				 thanksDialog.setOwnerActivity(getOwnerActivity());
			}
			thanksDialog.show();
			
			dismiss();
		}
	}
	
	@Override
	public void onAttachedToWindow ()
	{
		super.onAttachedToWindow();
		((TextView)findViewById(R.id.txt_title)).setText(
				ChannelManager.Resources.Strings.getUnsupportedPollTitle());
	}

}
