/*
 * Shows a poll's options with their vote shares and lets the user pick one option and submit a
 * vote. update renders a Sticky poll into option rows and decides whether voting is open. onClick
 * either records the tapped row as the selection or, for the vote button, sends the vote and
 * re-renders from the server's answer. After any vote attempt the poll is marked as voted locally,
 * so the next render shows it read-only.
 */
package se.evtetra.app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Future;

import se.evtetra.R;
import se.evtetra.api.communicator.Communicator;
import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ResponseListener;
import se.evtetra.api.model.Sticky;
import se.evtetra.manager.UserManager;

public class PollDialog extends BaseDialog implements View.OnClickListener {

    private Sticky mPoll;
    /**
     * -1 means no option is selected; the vote button refuses to send in that state.
     */
    private int mSelectedOptionId = -1;
    private View mSelectedView, mBtnVote, mLoadingView;
    private Future<Void> mVoteFuture;
    private TextView mTxtTitle, mTxtInfo;

    public PollDialog(final Context context, final Sticky poll) {
        super(context);

        setContentView(R.layout.dialog_poll);

        mBtnVote = findViewById(R.id.btn_vote);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtInfo = (TextView) findViewById(R.id.txt_info);

        mBtnVote.setOnClickListener(this);

        mLoadingView = findViewById(R.id.container_progress);

        update(poll);
    }

    /**
     * Clears the selection because the option rows are rebuilt and the previously selected view is
     * discarded.
     */
    private void update(final Sticky poll) {
        mSelectedOptionId = -1;
        mSelectedView = null;
        mPoll = poll;

        boolean userHasVotedOnThisPoll = UserManager.hasVotedOnPoll(poll.getPollId());
        // Voting is open only when the poll is not closed and this user has not yet voted on it.
        final boolean pollIsOpen = !poll.isClosed() && !userHasVotedOnThisPoll;

        mTxtTitle.setText(poll.getTitle());

        LinearLayout optionsContainer = (LinearLayout) findViewById(R.id.container_options);
        optionsContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Summed as a float so the division below yields a fraction rather than an integer zero.
        float totalVotes = 0;
        for (Sticky.Option option : poll.getOptions()) {
            totalVotes += option.getResult();
        }

        for (Sticky.Option option : poll.getOptions()) {
            View optionView = inflater.inflate(R.layout.list_item_poll_option, optionsContainer, false);
            ((TextView) optionView.findViewById(R.id.txt_title)).setText(option.getText());
            // With no votes at all the result label is left unset, which avoids dividing by zero.
            if (totalVotes != 0) {
                // Results of 1 and 2 give a total of 3, so the first option shows 0.333 * 100
                // truncated to "33%" and the second "66%"; shares can add up to less than 100.
                final float result = option.getResult() / totalVotes;
                ((TextView) optionView.findViewById(R.id.txt_result)).setText(String.format("%d%%", (int) (result * 100)));
            }
            // The option id doubles as the view id, which is how the default branch of onClick
            // recovers the chosen option.
            optionView.setId(option.getId());

            if (pollIsOpen) {
                optionView.setOnClickListener(this);
            } else {
                optionView.setEnabled(false);
            }

            optionsContainer.addView(optionView);
        }

        // Closed takes precedence over already voted when choosing the info text; in both cases
        // the vote button is hidden.
        if (poll.isClosed()) {
            mTxtInfo.setVisibility(View.VISIBLE);
            mTxtInfo.setText(R.string.poll_info_closed);
            mBtnVote.setVisibility(View.GONE);
        } else if (userHasVotedOnThisPoll) {
            mTxtInfo.setVisibility(View.VISIBLE);
            mTxtInfo.setText(R.string.poll_info_voted);
            mBtnVote.setVisibility(View.GONE);
        } else {
            mTxtInfo.setVisibility(View.GONE);
            mBtnVote.setVisibility(View.VISIBLE);
        }

        // This ends the loading state started by a vote, since both vote callbacks finish by
        // calling update.
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_vote:

                if (mSelectedOptionId == -1) {
                    Toast.makeText(getContext(), R.string.poll_toast_no_selection, Toast.LENGTH_SHORT).show();
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);

                    // The callbacks read mPoll, so they still refer to the poll that was voted on.
                    Communicator.Vote.vote(new ResponseListener<Sticky>() {

                        @Override
                        public void onResponse(final RequestFuture<?> request, final Sticky response) {
                            // The poll is marked as voted even when the response is null; the
                            // fallback re-render of mPoll then shows it as voted.
                            UserManager.setVotedOnPoll(mPoll.getPollId());
                            if (response != null) {
                                update(response);
                            } else {
                                update(mPoll);
                            }
                        }

                        @Override
                        public void onError(final RequestFuture<?> request, final Throwable cause) {
                            // An error is handled like a vote: the poll is marked voted and
                            // re-rendered read-only with its old results.
                            UserManager.setVotedOnPoll(mPoll.getPollId());
                            update(mPoll);
                        }
                    }, mPoll.getPollId(), mSelectedOptionId);
                }

                break;
            default:
                // Any view other than the vote button is an option row, and its id is the option
                // id set in update.
                mSelectedOptionId = v.getId();

                // Only one row stays selected: the previous selection is cleared before the tapped
                // one is marked.
                if (mSelectedView != null) {
                    mSelectedView.setSelected(false);
                }

                v.setSelected(true);
                mSelectedView = v;
                break;
        }
    }
}
