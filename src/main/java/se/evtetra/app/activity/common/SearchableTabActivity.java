/*
 * Abstract activity whose action bar shows the subclass's tabs, either as one row of tabs or as a
 * drop-down list, plus a collapsible search field. The action bar is an ActionBarSingleRowTabs
 * wrapper that is created once and cached. onCreate builds the tabs from prepareTabs, gives their
 * titles to a list adapter in the same order, and applies the default navigation mode. On each
 * configuration change, the wrapper's expand mode is chosen from orientation and screen width.
 * Expanding search switches to standard navigation and collapsing restores the default, with empty
 * hooks that subclasses override.
 */
package se.evtetra.app.activity.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.ScrollingTabContainerView;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.evtetra.R;
import se.evtetra.app.activity.common.sherlock.actionbar.ActionBarSingleRowTabs;
import se.evtetra.util.Util;

public abstract class SearchableTabActivity extends BaseActivity implements ActionBarSingleRowTabs.Callback {

	protected static final boolean DISPLAY_SEARCH_AS_TAB = true;

	protected static final int DEFAULT_NAVIGATION_MODE = ActionBarSingleRowTabs.NAVIGATION_MODE_TABS_SINGLE_ROW;

	protected static final boolean DEFAULT_EXPAND_TABS_IN_PORTRAIT = false;

	/**
	 * Applied at start and restored each time search collapses.
	 */
	private final int mDefaultNavigationMode;

	/**
	 * When true, tabs expand in portrait, subject to the width check in updateNavigation.
	 */
	private final boolean mExpandTabsInPortrait;

	/**
	 * Unmodifiable view of the prepared tabs, null until prepareNavigation runs; it is indexed by
	 * list navigation position.
	 */
	private List<ActionBar.Tab> mTabs;

	/**
	 * Called once from onCreate. Each returned tab needs text, because its title is read for the
	 * list adapter.
	 */
	protected abstract List<ActionBar.Tab> prepareTabs();

	protected EditText mSearchText = null;
	private ActionBar mActionBar = null;
	private MenuItem mSearchMenuItem;

    public SearchableTabActivity() {
		this(DEFAULT_NAVIGATION_MODE);
	}

	public SearchableTabActivity(int defaultNavigationMode) {
		this(defaultNavigationMode, DEFAULT_EXPAND_TABS_IN_PORTRAIT);
	}

	public SearchableTabActivity(boolean expandTabsInPortrait) {
		this(DEFAULT_NAVIGATION_MODE, expandTabsInPortrait);
	}

	public SearchableTabActivity(int defaultNavigationMode, boolean expandTabsInPortrait) {
		mDefaultNavigationMode = defaultNavigationMode;
		mExpandTabsInPortrait = expandTabsInPortrait;
	}

	public int getDefaultNavigationMode() {
		return mDefaultNavigationMode;
	}

	@Override
	public com.actionbarsherlock.app.ActionBar getSupportActionBar() {
		// Every caller, including BaseActivity.onCreate, gets this same wrapper; the cast in
		// updateNavigation depends on it.
		if (mActionBar == null) {
			mActionBar = new ActionBarSingleRowTabs(super.getSupportActionBar(), this, this);
		}
		return mActionBar;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        prepareNavigation();
    }

	public void setSearchItemVisible(boolean isVisible){

	}

    protected void prepareNavigation() {
        final List<ActionBar.Tab> tabs = prepareTabs();
        final List<String> tabTitles = new ArrayList<String>(tabs.size());

        // One listener is shared by all tabs. Any selected tab is forwarded to onTabSelected(Tab),
        // while unselect and reselect are ignored.
        final ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                for (Iterator<ActionBar.Tab> i = tabs.iterator(); i.hasNext(); ) {
                    if (tab == i.next()) {
                        SearchableTabActivity.this.onTabSelected(tab);
                        return;
                    }
                }
                SearchableTabActivity.this.onTabSelected(tab);
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        // Titles are added in tab order, so list position n maps to mTabs.get(n); choosing the
        // third row selects the tab at index 2.
        for (ActionBar.Tab tab : tabs) {
            tabTitles.add(tab.getText().toString());
            tab.setTabListener(tabListener);
            getSupportActionBar().addTab(tab);
        }

        final SpinnerAdapter tabListAdapter = new ArrayAdapter<String>(this, R.layout.headline_item, tabTitles);
        getSupportActionBar().setListNavigationCallbacks(tabListAdapter, new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // mTabs is read when a row is chosen, so it relies on the assignment below having
                // run.
                SearchableTabActivity.this.onTabSelected(mTabs.get(itemPosition));
                return true;
            }
        });

        mTabs = Collections.unmodifiableList(tabs);

        // The default mode is set only after the tabs and list callbacks exist; then the expand
        // mode follows the current configuration.
        getSupportActionBar().setNavigationMode(mDefaultNavigationMode);

        final Configuration config = getResources().getConfiguration();
        updateNavigation(config);
    }

    protected List<ActionBar.Tab> getTabs() {
        return mTabs;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateNavigation(newConfig);
    }

    protected void updateNavigation(Configuration config) {
        // Example with portrait expansion on: a portrait screen 600dp wide fails 600 > 540 and
        // gets EXPAND_CUSTOM_VIEW, while at 480dp the tabs expand. Before Honeycomb MR2,
        // screenWidthDp is not checked, so portrait alone decides.
        boolean expandTabs = mExpandTabsInPortrait && (config.orientation == Configuration.ORIENTATION_PORTRAIT);
        if (expandTabs && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (config.screenWidthDp > 540) {
                expandTabs = false;
            }
        }
        ((ActionBarSingleRowTabs) getSupportActionBar()).setExpandMode(expandTabs ? ActionBarSingleRowTabs.ExpandMode.EXPAND_TABS : ActionBarSingleRowTabs.ExpandMode.EXPAND_CUSTOM_VIEW);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The LinearLayout only supplies layout parameters. With attachToRoot false, the inflated
		// view stays detached so it can become the item's action view.
		final ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.collapsible_search, new LinearLayout(this), false);
		final View focusBlocker = view.findViewById(R.id.focus_blocker);
		mSearchText = (EditText) view.findViewById(R.id.text_search);
		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A null text is passed on as null, not as an empty string.
				onSearchTextChanged(s != null ? s.toString() : null);
			}
		});
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On the keyboard action, the field hides the keyboard and hands focus to the
				// blocker view, so focus doesn't return to the field. Returning false lets default
				// handling of the action continue.
				Util.hideKeyboard(v);
				v.clearFocus();
				focusBlocker.requestFocus();
				return false;
			}
		});

		mSearchMenuItem = menu.add(getString(R.string.action_bar_search)).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Standard mode hides the tabs and the list while the search field is open.
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				onSearchExpanded();
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				getSupportActionBar().setNavigationMode(mDefaultNavigationMode);
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden explicitly on collapse, using the search field's window
                // token.
                imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
				onSearchCollapsed();
				return true;
			}
		}).setIcon(R.drawable.ic_ab_search).setActionView(view);
		mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Shown as an always-visible collapsible action view, but the item starts hidden.
		mSearchMenuItem.setVisible(false);

		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab) {
		// intentionally empty
	}

	/**
	 * This method, collapseSearch and isSearchExpanded do nothing, or return false, until
	 * onCreateOptionsMenu has created the item.
	 */
	public void expandSearch() {
		if (mSearchMenuItem != null) {
			mSearchMenuItem.expandActionView();
		}
	}

	public void collapseSearch() {
		if (mSearchMenuItem != null) {
			mSearchMenuItem.collapseActionView();
		}
	}

	public boolean isSearchExpanded() {
		return mSearchMenuItem != null ? mSearchMenuItem.isActionViewExpanded() : false;
	}

	public String getSearchText() {
		// Gives an empty string until the search field has been inflated.
		return mSearchText != null ? mSearchText.getText().toString() : "";
	}

	protected void onSearchTextChanged(String text) {
		// intentionally empty
	}

	protected void onSearchExpanded() {
		// intentionally empty
	}

	protected void onSearchCollapsed() {
		// intentionally empty
	}

	@Override
	public boolean onSearchRequested() {
		// Returning true consumes the search request without starting the system search dialog.
		return true;
	}

	@Override
	public void styleSingleRowTabView(ActionBar.Tab tab, ScrollingTabContainerView.TabView tv) {
		// intentionally empty
	}

	@Override
	public void styleSingleRowTabTextView(ActionBar.Tab tab, TextView tv) {
		// intentionally empty
	}
}
