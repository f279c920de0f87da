package se.evtetra.widget;

import android.view.View;
import android.widget.ViewAnimator;

/**
 * Provides some utility methods related to ViewAnimator.
 */
public final class ViewAnimatorUtil {
    /**
     * Hide the default constructor in utility class.
     */
    private ViewAnimatorUtil() {
        // Empty constructor
    }

    /**
     * Sets the view at the given id as displayed. Note that you need to have the direct child view
     * at the id, not a child of that view, otherwise nothing will happen.
     * 
     * @param animator
     *            the animator
     * @param childId
     *            the id of the direct child to display
     */
    public static final void setDisplayedChildById(final ViewAnimator animator,
            final int childId) {

        // Nothing to do without an animator
        if (animator != null) {
            // Get the child view
            View childView = animator.findViewById(childId);
            // findViewById searches the whole subtree, so this may be a deeper descendant.
            if (childView != null) {
                // Get the index of the child view
                int childIndex = animator.indexOfChild(childView);
                // A view that is not a direct child gives -1, and the displayed child stays
                // unchanged.
                if (childIndex != -1) {
                    animator.setDisplayedChild(childIndex);
                }
            }
        }
    }
}
