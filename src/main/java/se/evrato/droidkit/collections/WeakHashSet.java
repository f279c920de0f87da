/*
 * Stores elements as keys of a WeakHashMap with a fixed Boolean value, so add and remove report a
 * change by whether a previous value existed.
 */
package se.evrato.droidkit.collections;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A Set that holds its elements weakly. Collected elements drop out. Iteration runs over a copy,
 * so the set may change while a loop runs.
 */
public class WeakHashSet<T> extends AbstractSet<T> {
	private final WeakHashMap<T, Boolean> mMap = new WeakHashMap<T, Boolean>();

	@Override
	public boolean add(final T object) {
		return mMap.put(object, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(final Object object) {
		return mMap.remove(object) != null;
	}

	@Override
	public int size() {
		return mMap.size();
	}

	@Override
	public Iterator<T> iterator() {
		// The copy holds strong references to all elements until the loop drops it.
		return new ArrayList<T>(mMap.keySet()).iterator();
	}
}
