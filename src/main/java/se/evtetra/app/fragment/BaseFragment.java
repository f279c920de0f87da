package se.evtetra.app.fragment;

import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Basic fragment
 *
 */
public class BaseFragment extends Fragment {

    /**
     * Contains the tag used in the showDialogFragment method
     */
    private static final String DIALOG_TAG_ALERT = "DIALOG_TAG_ALERT";
    /**
     * Starts false, so a fragment that has never been paused counts as resumed.
     */
    private boolean mIsPaused;

    @Override
    public void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPaused = false;
    }

    /**
     * Helper method to show a {@link DialogFragment} with only one instance on screen
     * This method will ensure that onPause not has been called before trying
     * to show the dialog 
     * 
     * @param dialog to be shown
     */
    public void showDialogFragment(DialogFragment dialog) {
        // Committing a fragment transaction after the activity has saved its state throws
        // IllegalStateException, so the request is dropped while paused, finishing or detached.
        if (getActivity() != null && !getActivity().isFinishing() && !mIsPaused) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag(DIALOG_TAG_ALERT);

            // Only one dialog with this tag may exist per activity FragmentManager, and every
            // BaseFragment shares it. A second request while one is showing is dropped, not
            // queued.
            if (prev == null) {
                dialog.show(fm, DIALOG_TAG_ALERT);
                ft.commit();
            }
        }
    }

    /**
     * Gets the {@link Resources} of the application
     *
     * @return the {@link Resources}
     * @throws NullPointerException if {@link BaseFragment#getActivity()} is null
     */
    public Resources getApplicationResources() {
        return getActivity().getApplicationContext().getResources();
    }

    /**
     * Tells you if the fragment is paused, in which case the UI should not be modified
     *
     * @return <tt> true </tt> if the fragment is paused, otherwise <tt> false </tt>
     */
    protected boolean isPaused() {
        return mIsPaused;
    }
}
