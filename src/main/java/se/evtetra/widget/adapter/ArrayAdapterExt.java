/*
 * Each constructor hands its arguments to ArrayAdapter and then creates the inflater from the same
 * context. Subclasses inflate rows through getInflater and override itemToString to change an
 * item's text.
 */
package se.evtetra.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter base of the list adapters: it keeps a LayoutInflater for their rows and gives each
 * item a text form that subclasses may replace.
 */
public class ArrayAdapterExt<T> extends ArrayAdapter<T> {

	private final LayoutInflater mInflater;

	public ArrayAdapterExt(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		mInflater = LayoutInflater.from(context);
	}

	public ArrayAdapterExt(Context context, int resource, int textViewResourceId, List<T> objects) {
		// A copy, so that clearing the adapter leaves the caller's list whole.
		super(context, resource, textViewResourceId, new ArrayList<T>(objects));
		mInflater = LayoutInflater.from(context);
	}

	public ArrayAdapterExt(Context context, int resource, int textViewResourceId, T[] objects) {
		// Unlike the List form, this passes the array on as it is, without a copy.
		super(context, resource, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
	}

	protected LayoutInflater getInflater() {
		return mInflater;
	}

	protected String itemToString(T item) {
		// A null item gives the text "null".
		return String.valueOf(item);
	}
}
