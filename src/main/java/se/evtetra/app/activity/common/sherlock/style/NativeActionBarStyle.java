/*
 * Finds the platform's internal action bar view in an activity's window through a class looked up
 * by name, then styles that view and every view under it. A callback sees each view and each text
 * view, and the title and subtitle text views, recognised by their platform ids, also get the text
 * style resolved from the theme's action bar style. Views added later as direct children of the
 * action bar view are styled through a hierarchy change listener. All the work runs in the private
 * constructor, which the static apply methods call, printing any exception instead of throwing it.
 */
package se.evtetra.app.activity.common.sherlock.style;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.evrato.droidkit.util.AndroidStylable;
import se.evrato.droidkit.widget.CustomFontTextView;

public final class NativeActionBarStyle {

    /**
     * Null when the class cannot be loaded; then no view matches in the search and nothing is
     * styled.
     */
    private static final Class<?> sActionBarViewClass;

    static {
        Class<?> clazz = null;

        try {
            clazz = Class.forName("com.android.internal.widget.ActionBarView");
        }
        catch (ClassNotFoundException e) {
            // It's not worth crying over...
        }

        sActionBarViewClass = clazz;
    }

    public static final void apply(Activity activity) {
        apply(activity, null);
    }

    public static final void apply(Activity activity, Callback callback) {
        try {
            // Constructing the object does the whole search and styling; the instance itself is
            // not kept.
            new NativeActionBarStyle(activity, callback);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface Callback {

        void styleNativeActionBarView(View view);

        void styleNativeActionBarTextView(TextView tv);

        void styleNativeActionBarTitleView(TextView title);

        void styleNativeActionBarSubTitleView(TextView subtitle);
    }

    private final Callback mCallback;

    private final int mTitleId;

    private final int mSubTitleId;

    private final int mStyle;

    private final int mTitleStyle;

    private final int mSubTitleStyle;

    private NativeActionBarStyle(Activity activity, Callback callback) {
        mCallback = callback;
        // getIdentifier returns 0 for a name it cannot resolve, and styleActionBarTextView skips
        // views with id 0, so an unresolved id matches no view.
        mTitleId = activity.getResources().getIdentifier("android:id/action_bar_title", null, null);
        mSubTitleId = activity.getResources().getIdentifier("android:id/action_bar_subtitle", null, null);

        Resources.Theme theme = activity.getTheme();
        TypedValue actionBarStyle = new TypedValue();

        // With resolveRefs true, resourceId holds the style resource; when the attribute is
        // absent, 0 means obtainStyledAttributes uses no default style.
        if (theme.resolveAttribute(android.R.attr.actionBarStyle, actionBarStyle, true)) {
            mStyle = actionBarStyle.resourceId;
        }
        else {
            mStyle = 0;
        }

        int[] actionBarStyleable = AndroidStylable.getIntArray("ActionBar");
        TypedArray actionBarAttrs = theme.obtainStyledAttributes(null, actionBarStyleable, 0, mStyle);
        if (actionBarAttrs != null){
            // A missing title or subtitle text style gives 0, and 0 later means no text style is
            // applied to that view.
            mTitleStyle = actionBarAttrs.getResourceId(AndroidStylable.getInt("ActionBar_titleTextStyle"), 0);
            mSubTitleStyle = actionBarAttrs.getResourceId(AndroidStylable.getInt("ActionBar_subtitleTextStyle"), 0);
        }
        else {
            mTitleStyle = 0;
            mSubTitleStyle = 0;
        }
        actionBarAttrs.recycle();

        findActionBarRecursive(activity.getWindow().getDecorView());
    }

    private void findActionBarRecursive(View v) {
        findActionBarRecursive(v, false);
    }

    private void findActionBarRecursive(View v, boolean found) {
        if (v != null) {

            // Once the action bar view matches, found is passed down so all its descendants are
            // styled; it is a local copy, so sibling branches outside the bar keep false.
            if (sActionBarViewClass != null && sActionBarViewClass.isAssignableFrom(v.getClass())) {
                found = true;
                ((ViewGroup)v).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        // Ignore
                    }

                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        // Only the added child itself is styled here; its own descendants are not
                        // walked.
                        styleActionBarView(child);
                    }
                });
            }

            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i=0; i < vg.getChildCount(); i++) {
                    findActionBarRecursive(vg.getChildAt(i), found);
                }
            }

            // Only the action bar and the views inside it are styled. Children are styled before
            // their parent.
            if (found) {
                styleActionBarView(v);
            }
        }
    }

    // Android styling methods. These methods are applied in the above recursive find method.

    protected void styleActionBarView(View v) {
        if (mCallback != null) {
            mCallback.styleNativeActionBarView(v);
        }

        if (v instanceof TextView) {
            styleActionBarTextView((TextView) v);
        }
    }

    protected void styleActionBarTextView(TextView tv) {
        if (mCallback != null) {
            mCallback.styleNativeActionBarTextView(tv);
        }

        // The title id is checked before the subtitle id, so a view matching both is styled only
        // as a title.
        if (tv.getId() != 0) {
            if (tv.getId() == mTitleId) {
                styleActionBarTitleView(tv);
            }
            else if(tv.getId() == mSubTitleId) {
                styleActionBarSubTitleView(tv);
            }
        }
    }

    protected void styleActionBarTitleView(TextView tv) {
        if (mTitleStyle != 0) {
            // The theme's style is applied before the callback runs, so the callback can override
            // it.
            CustomFontTextView.Style.applyStyle(tv, mTitleStyle);
        }

        if (mCallback != null) {
            mCallback.styleNativeActionBarTitleView(tv);
        }
    }

    protected void styleActionBarSubTitleView(TextView tv) {
        if (mSubTitleStyle != 0) {
            CustomFontTextView.Style.applyStyle(tv, mSubTitleStyle);
        }

        if (mCallback != null) {
            mCallback.styleNativeActionBarSubTitleView(tv);
        }
    }
}
