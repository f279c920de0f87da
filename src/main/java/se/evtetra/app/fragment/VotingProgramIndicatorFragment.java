/*
 * Shows a banner and a popup for a published voting program and polls the server for it on a
 * main-thread Handler. Each fetch runs mUpdateRunnable, and the response or error schedules the
 * next run through updateDelayed. mPendingUpdateTime records when that run is due, so onResume can
 * keep the schedule and onPause can stop it. The popup appears only when the published program
 * name changes, and its yes button or the banner opens the program's page.
 */
package se.evtetra.app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.concurrent.Future;

import se.evtetra.Constants;
import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.response.votingprogram.PublishedVotingProgram;
import se.evtetra.app.activity.WebActivity;

public class VotingProgramIndicatorFragment extends BaseFragment implements
		View.OnClickListener, ResponseListener<PublishedVotingProgram> {
	private static final String TAG = VotingProgramIndicatorFragment.class
			.getSimpleName();

	/**
	 * Set each time mUpdateRunnable starts a request; onPause cancels it while it is still
	 * running.
	 */
	Future<?> mFuture;
	private View mRoot;
	private ImageView mImgIcon;
	private TextView mTxtTitle;
	private TextView mTxtDescription;
	private PublishedVotingProgram mProgram;
	/**
	 * Measured on the SystemClock.uptimeMillis clock, the same base Handler.postAtTime uses.
	 */
	private long mPendingUpdateTime = 0;

	/**
	 * Retry interval in milliseconds after a failed request.
	 */
	private static final int ON_UPDATE_FAILURE_DELAY = 15000;

	private Runnable mUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "Updating VotingProgramIndicator");
			mFuture = Communicator.VotingProgram
					.getPublishedVotingProgram(VotingProgramIndicatorFragment.this);
		}
	};

	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.voting_program_indicator,
				container, false);
		view.setId(R.id.voting_program_indicator);
		view.setOnClickListener(this);
		view.setVisibility(View.GONE);

		mTxtTitle = (TextView) view.findViewById(R.id.txt_voting_program_title);
		mTxtDescription = (TextView) view
				.findViewById(R.id.txt_voting_program_description);
		mImgIcon = (ImageView) view.findViewById(R.id.img_voting_program_icon);

		mRoot = view;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume a pending scheduled update rather than fetching right away
		if (mPendingUpdateTime > SystemClock.uptimeMillis()) {
			mHandler.postAtTime(mUpdateRunnable, mPendingUpdateTime);
		} else {
			Log.d(TAG, "Calling update");
			update();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mFuture != null && !mFuture.isDone()) {
			mFuture.cancel(true);
			mFuture = null;
		}
		// Without this the runnable could start a request while the fragment is paused.
		mHandler.removeCallbacks(mUpdateRunnable);
	}

	public void update() {
		// Removing first keeps only one pending run, so repeated calls do not cause several
		// fetches.
		mHandler.removeCallbacks(mUpdateRunnable);
		mHandler.post(mUpdateRunnable);
	}

	public void updateDelayed(final int delayMillis) {
		// Integer division, so 1500 ms logs as 1 second.
		Log.d(TAG, "Next update set in " + (delayMillis / 1000) + " seconds");
		mHandler.removeCallbacks(mUpdateRunnable);
		mPendingUpdateTime = SystemClock.uptimeMillis() + delayMillis;
		mHandler.postAtTime(mUpdateRunnable, mPendingUpdateTime);

	}

	private void setVotingProgram(final PublishedVotingProgram program) {
		if (program != null && program.isPublished()
				&& getActivity() != null) {
			Picasso.with(getActivity()).load(program.getLogoUrl())
					.placeholder(android.R.color.transparent).into(mImgIcon);
			mTxtTitle.setText(program.getProgramName());
			mTxtDescription.setText(program.getEpisodeText());

			// Only prompt when the published program changes
			boolean showPopup = !program.getProgramName().equals(
					mProgram != null ? mProgram.getProgramName() : null);

			if (showPopup) {
				final AlertDialogFragment frag = AlertDialogFragment
						.newInstance();
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == R.id.dialog_btn_yes) {
							launchVote();
						}

						dialog.dismiss();
					}
				};

				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.dialog_custom_vote, null);

				((TextView) view.findViewById(R.id.txt_title))
						.setText(program.getProgramName());
				((TextView) view.findViewById(R.id.txt_episode))
						.setText(program.getEpisodeText());
				((TextView) view.findViewById(R.id.txt_description))
						.setText(program.getMobileOverlayMessage());

				Picasso.with(getActivity()).load(program.getLogoUrl())
						.placeholder(android.R.color.transparent)
						.into((ImageView) view.findViewById(R.id.img_icon));

				frag.addCustomView(view);

				frag.addButton(R.id.dialog_btn_yes,
						program.getMobileOverlayYesText(), listener);
				frag.addButton(R.id.dialog_btn_no,
						program.getMobileOverlayNoText(),
						R.drawable.btn_button_grey, listener);
				frag.setCancelable(true);

				showDialogFragment(frag);
			}

			// Only stored when published and attached, so launchVote uses the last such program.
			mProgram = program;
		}
	}

	private void launchVote() {
		// Before any program has been stored, taps do nothing.
		if (mProgram != null) {
			startActivity(new Intent(getActivity(), WebActivity.class)
					.putExtra(Constants.EXTRAS_URL, mProgram.getPageUrl()));
		}
	}

	// The indicator is always kept hidden, whatever the given state
	private void setVotingProgramEnabled(boolean enable) {
		mRoot.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();

		if (id == R.id.voting_program_indicator) {
			launchVote();
		}
	}

	@Override
	public void onResponse(RequestFuture<?> request,
			PublishedVotingProgram response) {
		// Runs before the isPublished check, so the banner stays hidden in both cases.
		setVotingProgramEnabled(response.isPublished());

		if (response.isPublished()) {
			setVotingProgram(response);
		}

		// The next poll uses the server-provided interval whether or not a program is published.
		updateDelayed(response.getRefreshTimeoutMillis());
	}

	@Override
	public void onError(RequestFuture<?> request, Throwable cause) {
		updateDelayed(ON_UPDATE_FAILURE_DELAY);
	}
}
