/*
 * Decorator over an ActionBar: each override passes its arguments to the wrapped bar and returns
 * the wrapped bar's result, keeping no state of its own. Because the class is concrete, it must
 * override every abstract ActionBar method, so any new one there needs a forwarding method here.
 * Getters also read the wrapped bar, so a subclass that overrides a setter without calling super
 * leaves the matching getter reporting the wrapped bar's value.
 */
package se.evtetra.app.activity.common.sherlock.actionbar;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;

/**
 * An ActionBar that forwards every call to the action bar it wraps, so a subclass overrides only
 * what it changes and reaches the real bar through super.
 */
public class ActionBarDecorator extends ActionBar {

    /**
     * Final and set once; a null bar makes every forwarded call throw NullPointerException.
     */
    private final ActionBar mWrapped;

    public ActionBarDecorator(ActionBar toWrap) {
        mWrapped = toWrap;
    }

    /**
     * Lets callers reach the wrapped bar directly, bypassing any override in a subclass.
     */
    public ActionBar getWrapped() {
        return mWrapped;
    }

    /**
     * The three custom view setters forward separately, so a subclass that changes custom views
     * must override each form it needs.
     */
    @Override
    public void setCustomView(View view) {
        mWrapped.setCustomView(view);
    }

    @Override
    public void setCustomView(View view, LayoutParams layoutParams) {
        mWrapped.setCustomView(view, layoutParams);
    }

    @Override
    public void setCustomView(int resId) {
        mWrapped.setCustomView(resId);
    }

    /**
     * Icon and logo setters forward both the resource and the Drawable forms; overriding one form
     * leaves the other untouched.
     */
    @Override
    public void setIcon(int resId) {
        mWrapped.setIcon(resId);
    }

    @Override
    public void setIcon(Drawable icon) {
        mWrapped.setIcon(icon);
    }

    @Override
    public void setLogo(int resId) {
        mWrapped.setLogo(resId);
    }

    @Override
    public void setLogo(Drawable logo) {
        mWrapped.setLogo(logo);
    }

    /**
     * List navigation state lives in the wrapped bar: the adapter, the callback and the selected
     * index are all set and read there.
     */
    @Override
    public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) {
        mWrapped.setListNavigationCallbacks(adapter, callback);
    }

    @Override
    public void setSelectedNavigationItem(int position) {
        mWrapped.setSelectedNavigationItem(position);
    }

    @Override
    public int getSelectedNavigationIndex() {
        return mWrapped.getSelectedNavigationIndex();
    }

    @Override
    public int getNavigationItemCount() {
        return mWrapped.getNavigationItemCount();
    }

    /**
     * The resource id and CharSequence forms of title and subtitle forward independently, and
     * getTitle and getSubtitle read the wrapped bar rather than these arguments.
     */
    @Override
    public void setTitle(CharSequence title) {
        mWrapped.setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        mWrapped.setTitle(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        mWrapped.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int resId) {
        mWrapped.setSubtitle(resId);
    }

    @Override
    public void setDisplayOptions(int options) {
        mWrapped.setDisplayOptions(options);
    }

    /**
     * The mask form changes only the option bits set in mask, as ActionBar defines it, while the
     * single-argument form replaces all options.
     */
    @Override
    public void setDisplayOptions(int options, int mask) {
        mWrapped.setDisplayOptions(options, mask);
    }

    /**
     * Each of these shortcuts changes one display option on the wrapped bar, so getDisplayOptions
     * reflects them.
     */
    @Override
    public void setDisplayUseLogoEnabled(boolean enabled) {
        mWrapped.setDisplayUseLogoEnabled(enabled);
    }

    @Override
    public void setDisplayShowHomeEnabled(boolean enabled) {
        mWrapped.setDisplayShowHomeEnabled(enabled);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        mWrapped.setDisplayHomeAsUpEnabled(enabled);
    }

    @Override
    public void setDisplayShowTitleEnabled(boolean enabled) {
        mWrapped.setDisplayShowTitleEnabled(enabled);
    }

    @Override
    public void setDisplayShowCustomEnabled(boolean enabled) {
        mWrapped.setDisplayShowCustomEnabled(enabled);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        mWrapped.setBackgroundDrawable(d);
    }

    @Override
    public View getCustomView() {
        return mWrapped.getCustomView();
    }

    @Override
    public CharSequence getTitle() {
        return mWrapped.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return mWrapped.getSubtitle();
    }

    @Override
    public int getNavigationMode() {
        return mWrapped.getNavigationMode();
    }

    @Override
    public void setNavigationMode(int mode) {
        mWrapped.setNavigationMode(mode);
    }

    @Override
    public int getDisplayOptions() {
        return mWrapped.getDisplayOptions();
    }

    /**
     * Tabs come from the wrapped bar's newTab and are added, selected and removed there, so tab
     * positions and counts are those of the wrapped bar.
     */
    @Override
    public Tab newTab() {
        return mWrapped.newTab();
    }

    @Override
    public void addTab(Tab tab) {
        mWrapped.addTab(tab);
    }

    @Override
    public void addTab(Tab tab, boolean setSelected) {
        mWrapped.addTab(tab, setSelected);
    }

    @Override
    public void addTab(Tab tab, int position) {
        mWrapped.addTab(tab, position);
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        mWrapped.addTab(tab, position, setSelected);
    }

    @Override
    public void removeTab(Tab tab) {
        mWrapped.removeTab(tab);
    }

    @Override
    public void removeTabAt(int position) {
        mWrapped.removeTabAt(position);
    }

    @Override
    public void removeAllTabs() {
        mWrapped.removeAllTabs();
    }

    @Override
    public void selectTab(Tab tab) {
        mWrapped.selectTab(tab);
    }

    @Override
    public Tab getSelectedTab() {
        return mWrapped.getSelectedTab();
    }

    @Override
    public Tab getTabAt(int index) {
        return mWrapped.getTabAt(index);
    }

    @Override
    public int getTabCount() {
        return mWrapped.getTabCount();
    }

    @Override
    public int getHeight() {
        return mWrapped.getHeight();
    }

    /**
     * Visibility and height belong to the wrapped bar, and show and hide act on it directly.
     */
    @Override
    public void show() {
        mWrapped.show();
    }

    @Override
    public void hide() {
        mWrapped.hide();
    }

    @Override
    public boolean isShowing() {
        return mWrapped.isShowing();
    }

    /**
     * Listeners are registered on the wrapped bar, so it is the one that calls them, and removing
     * a listener must go through the same bar.
     */
    @Override
    public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
        mWrapped.addOnMenuVisibilityListener(listener);
    }

    @Override
    public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
        mWrapped.removeOnMenuVisibilityListener(listener);
    }

    @Override
    public void setHomeButtonEnabled(boolean enabled) {
        mWrapped.setHomeButtonEnabled(enabled);
    }
}
