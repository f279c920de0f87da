package se.evtetra.app.activity.common.sherlock.actionbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.app.ActionBarImpl;
import com.actionbarsherlock.internal.widget.ScrollingTabContainerView;

import se.evrato.droidkit.app.MainThreadHandlerRunnable;

/**
 * Uses part of {@link ActionBar#NAVIGATION_MODE_TABS} to enable a single row
 * in the tab bar
 */
public class ActionBarSingleRowTabs extends ActionBarDecorator {

    /**
     * One past NAVIGATION_MODE_TABS. The wrapped bar never receives this value: setNavigationMode
     * turns it into NAVIGATION_MODE_STANDARD and shows the tabs through the custom view instead.
     */
    public static final int NAVIGATION_MODE_TABS_SINGLE_ROW = ActionBar.NAVIGATION_MODE_TABS + 1;

    /**
     * An implementation of {@link Callback} will have its
     * {@link Callback#styleSingleRowTabView(ActionBar.Tab, ScrollingTabContainerView.TabView)} and
     * {@link Callback#styleSingleRowTabTextView(ActionBar.Tab, android.widget.TextView)} methods called
     * with the corresponding view object. In addition, the
     * {@link Callback#onTabSelected(ActionBar.Tab)} method is called whenever a tab is selected
     * in the single row navigation mode.
     */
    public static interface Callback {

        public void styleSingleRowTabTextView(ActionBar.Tab tab, TextView textView);

        public void styleSingleRowTabView(ActionBar.Tab tab, ScrollingTabContainerView.TabView tabView);

        public void onTabSelected(ActionBar.Tab tab);
    }

    /**
     * Width 0 with weight 1 makes the view take whatever width its sibling leaves in the row.
     */
    private static final LinearLayout.LayoutParams EXPAND_HORIZONTAL = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT) {{
        weight = 1;
    }};

    private static final LinearLayout.LayoutParams WRAP_HORIZONTAL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public enum ExpandMode {
        EXPAND_TABS,
        EXPAND_CUSTOM_VIEW,
    }

    private Context mContext;

    private Callback mCallback;

    private int mNavMode;

    private ScrollingTabContainerView mTabContainer;

    private boolean mShowCustomView;

    private View mCustomViewWrapper;

    private ViewGroup mCustomViewContainer;

    private ExpandMode mExpandMode = ExpandMode.EXPAND_CUSTOM_VIEW;

    /**
     * Stays true until a tab is added as selected, so the overloads without a flag select only the
     * first tab added.
     */
    private boolean mFirstSelectedTab = true;

    public ActionBarSingleRowTabs(ActionBar toWrap, Context context) {
        this(toWrap, context, null);
    }

    public ActionBarSingleRowTabs(ActionBar toWrap, Context context, Callback callback) {
        super(toWrap);

        mContext = context;
        mCallback = callback;

        mNavMode = super.getNavigationMode();
        mShowCustomView = (super.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == ActionBar.DISPLAY_SHOW_CUSTOM;

        mTabContainer = new ScrollingTabContainerView(mContext) {
            // createTabView is private in ABS 4.4.0, so each new TabView is styled after addTab,
            // found in the tab layout (the container's only child).
            @Override
            public void addTab(ActionBar.Tab tab, boolean setSelected) {
                super.addTab(tab, setSelected);
                ViewGroup tabLayout = (ViewGroup) getChildAt(0);
                styleTabView(tab, (TabView) tabLayout.getChildAt(tabLayout.getChildCount() - 1));
            }

            @Override
            public void addTab(ActionBar.Tab tab, int position, boolean setSelected) {
                super.addTab(tab, position, setSelected);
                styleTabView(tab, (TabView) ((ViewGroup) getChildAt(0)).getChildAt(position));
            }

            private void styleTabView(ActionBar.Tab tab, TabView tabView) {
                if (mCallback != null) {
                    mCallback.styleSingleRowTabView(tab, tabView);

                    for (int i=0; i < tabView.getChildCount(); i++) {
                        View child = tabView.getChildAt(i);
                        if (child != null && child instanceof TextView) {
                            mCallback.styleSingleRowTabTextView(tab, (TextView)child);
                        }
                    }
                }
                // This replaces the click listener set by super.addTab. A click updates the
                // selection in this container and notifies the callback, without going through the
                // wrapped bar's selectTab.
                tabView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TabView tv = (TabView)v;
                        ActionBar.Tab tab = tv.getTab();
                        int position = tab.getPosition();
                        setTabSelected(position);
                        ActionBarSingleRowTabs.this.onTabSelected(tab);
                    }
                });
            }
        };

        /*
         * Passes the height of the row on to the tab container.
         */
        LinearLayout ll = new LinearLayout(mContext) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Gives the tabs the row's actual height so they fill the custom view area
                // vertically.
                mTabContainer.setContentHeight(h);
            }
        };
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout fl = new FrameLayout(mContext);

        // mExpandMode is always EXPAND_CUSTOM_VIEW here, since the field initializer runs before
        // this body. So the tabs start wrapped and the custom view takes the rest; setExpandMode
        // swaps this later.
        ll.addView(mTabContainer, mExpandMode == ExpandMode.EXPAND_TABS ? EXPAND_HORIZONTAL : WRAP_HORIZONTAL);
        ll.addView(fl, mExpandMode == ExpandMode.EXPAND_CUSTOM_VIEW ? EXPAND_HORIZONTAL : WRAP_HORIZONTAL);

        mCustomViewContainer = fl;
        mCustomViewWrapper = ll;
    }

    public void setShowHideAnimationEnabled(boolean enabled) {
        ActionBar wrapped = getWrapped();
        if (wrapped instanceof ActionBarImpl) {
            ((ActionBarImpl)wrapped).setShowHideAnimationEnabled(enabled);
        }
    }

    /**
     * In the {@link ExpandMode#EXPAND_CUSTOM_VIEW} mode, the tabs wrap their
     * content and the custom view takes the remaining width. In the other mode
     * {@link ExpandMode#EXPAND_TABS}, the custom view wraps its content and
     * the tabs take the remaining width.<br>
     * <br>
     * The default mode is {@link ExpandMode#EXPAND_CUSTOM_VIEW}.
     */
    public void setExpandMode(ExpandMode mode) {
        mExpandMode = mode;

        View expand, wrap;
        if (mode == ExpandMode.EXPAND_TABS) {
            expand = mTabContainer;
            wrap = mCustomViewContainer;
        }
        else {
            expand = mCustomViewContainer;
            wrap = mTabContainer;
        }

        // Both views share one horizontal LinearLayout, so exactly one of them gets the weight and
        // the other wraps.
        expand.setLayoutParams(EXPAND_HORIZONTAL);
        expand.requestLayout();

        wrap.setLayoutParams(WRAP_HORIZONTAL);
        wrap.requestLayout();
    }

    public ExpandMode getExpandMode() {
        return mExpandMode;
    }

    /*
     * Tab addition methods that need to be overriden.
     */

    /**
     * {@inheritDoc}<br>
     * <br>
     * The first tab added will be selected.
     */
    @Override
    public void addTab(ActionBar.Tab tab) {
        addTab(tab, mFirstSelectedTab);
    }

    @Override
    public void addTab(ActionBar.Tab tab, boolean setSelected) {
        // Tabs go into both the wrapped bar and the private container, so their indices line up.
        // selectTab relies on that when it maps getTabAt(i) to a container index.
        super.addTab(tab, setSelected);
        mTabContainer.addTab(tab, setSelected);
        // The callback fires only for the first selected tab added this way; later selected
        // additions do not notify it.
        if (setSelected && mFirstSelectedTab) {
            onTabSelected(tab);
            mFirstSelectedTab = false;
        }
    }

    /**
     * {@inheritDoc}<br>
     * <br>
     * The first tab added will be selected.
     */
    @Override
    public void addTab(ActionBar.Tab tab, int position) {
        addTab(tab, position, mFirstSelectedTab);
    }

    @Override
    public void addTab(ActionBar.Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        mTabContainer.addTab(tab, position, setSelected);
        // Only clears the flag. This overload never calls onTabSelected, even for the first
        // selected tab.
        if (setSelected) {
            mFirstSelectedTab = false;
        }
    }

    /*
     * Other ActionBar methods that need to tricked for this to work.
     */

    @Override
    public void setDisplayOptions(int options) {
        super.setDisplayOptions(options);
        // Records the caller's request before single-row mode forces custom display back on, so it
        // can be restored when leaving the mode.
        mShowCustomView = (super.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == ActionBar.DISPLAY_SHOW_CUSTOM;

        if (mNavMode == NAVIGATION_MODE_TABS_SINGLE_ROW){
            // In single-row mode the custom view is the wrapper holding the tabs, so it must stay
            // shown whatever options are passed.
            super.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public void setDisplayOptions(int options, int mask) {
        super.setDisplayOptions(options, mask);
        mShowCustomView = (super.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == ActionBar.DISPLAY_SHOW_CUSTOM;
        if (mNavMode == NAVIGATION_MODE_TABS_SINGLE_ROW){
            super.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public void setDisplayShowCustomEnabled(boolean showCustom) {
        if (mNavMode == NAVIGATION_MODE_TABS_SINGLE_ROW){
            super.setDisplayShowCustomEnabled(true); // The wrapper holding the tabs must stay shown
            // Child 0 is the caller's own custom view, if any. Only that view is hidden, never the
            // tab row.
            View customView = mCustomViewContainer.getChildAt(0);
            if (customView != null) {
                customView.setVisibility(showCustom ? View.VISIBLE : View.GONE);
            }
        }
        else {
            super.setDisplayShowCustomEnabled(showCustom);
        }

        mShowCustomView = showCustom;
    }

    @Override
    public void setNavigationMode(int mode) {
        setNavigationMode(mode, false);
    }

    /**
     * Set the navigation mode. In
     * {@link ActionBarSingleRowTabs#NAVIGATION_MODE_TABS_SINGLE_ROW} the tabs
     * and the custom view are placed in a single row set as the custom view
     * of the wrapped action bar.
     */
    public void setNavigationMode(int mode, boolean force) {
        if (mode == NAVIGATION_MODE_TABS_SINGLE_ROW) {
            if (mNavMode != NAVIGATION_MODE_TABS_SINGLE_ROW || force) {
                // The wrapped bar must not draw its own tabs. The single row is supplied as its
                // custom view instead.
                super.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

                // The container holds at most one view, the caller's custom view, shown or hidden
                // according to the last requested display option.
                mCustomViewContainer.removeAllViews();
                View customView = getCustomView();
                if (customView != null) {
                    customView.setVisibility(mShowCustomView ? View.VISIBLE : View.GONE);
                    mCustomViewContainer.addView(customView);
                }

                super.setCustomView(mCustomViewWrapper);
                super.setDisplayShowCustomEnabled(true);
            }
        }
        else {
            super.setNavigationMode(mode);
            if (mNavMode == NAVIGATION_MODE_TABS_SINGLE_ROW || force){
                // Gives the caller's view back to the wrapped bar, out of the container first. If
                // the container is empty this passes null.
                View customView = mCustomViewContainer.getChildAt(0);
                mCustomViewContainer.removeAllViews();
                super.setCustomView(customView);
                super.setDisplayShowCustomEnabled(mShowCustomView);
            }
        }
        // Stores the requested mode, including the single-row value that the wrapped bar never
        // sees.
        mNavMode = mode;
    }

    @Override
    public void selectTab(ActionBar.Tab tab) {
        if (mNavMode == NAVIGATION_MODE_TABS_SINGLE_ROW) {
            // Matches by identity. If the tab is not found, the container selection stays
            // unchanged, but the callback is still notified.
            int index = -1;
            for (int i=0; i < getTabCount(); i++) {
                if (getTabAt(i) == tab) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                mTabContainer.setTabSelected(index);
            }
            onTabSelected(tab);
        }
        else {
            super.selectTab(tab);
        }
    }

    @Override
    public void setSelectedNavigationItem(int position) {
        if (mNavMode != NAVIGATION_MODE_TABS_SINGLE_ROW){
            super.setSelectedNavigationItem(position);
        }
        else {
            mTabContainer.setTabSelected(position);
            onTabSelected(getTabAt(position));
        }
    }

    protected void onTabSelected(ActionBar.Tab tab) {
        if (mCallback != null) {
            mCallback.onTabSelected(tab);
        }
    }

    /*
     * Public and protected additional methods.
     */

    /**
     * Requests a new layout of the tabs and custom view after a short delay.
     */
    public void ensureVisible() {
        // The request runs after a delay of 250, giving pending layout a chance to finish. No
        // reference to the runnable is kept.
        new MainThreadHandlerRunnable(250) {
            @Override
            public void run() {
                mCustomViewWrapper.requestLayout();
                mTabContainer.requestLayout();
            }
        };
    }
}
