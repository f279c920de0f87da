/*
 * Adapts a list to a ViewPager. instantiateItem builds a page through the subclass's getView, adds
 * it to the container and returns the view itself as the page key. isViewFromObject and
 * destroyItem both rely on that key being the view. getItemPosition makes the pager drop and
 * rebuild every page on each data change.
 */
package se.evrato.droidkit.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A PagerAdapter over a list of page items that asks the subclass for one page View per position.
 * The list is kept by reference, so changes to it show after notifyDataSetChanged().
 */
public abstract class ViewPagerAdapter<T> extends PagerAdapter {
	private final List<T> mItems;

	public ViewPagerAdapter(final Context context, final List<T> items) {
		mItems = items;
	}

	/**
	 * Returns the page view for the position. convertView is always null.
	 */
	public abstract View getView(int position, View convertView);

	public T getItem(final int position) {
		return mItems.get(position);
	}

	/**
	 * Neither add nor clear tells the pager; the pager expects notifyDataSetChanged() after any
	 * change to what getCount() returns.
	 */
	public void add(final T item) {
		mItems.add(item);
	}

	public void clear() {
		mItems.clear();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		final View view = getView(position, null);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		return view == object;
	}

	/**
	 * Every page is destroyed and instantiated again on notifyDataSetChanged(), so rebuilt pages show.
	 */
	@Override
	public int getItemPosition(final Object object) {
		return POSITION_NONE;
	}
}
