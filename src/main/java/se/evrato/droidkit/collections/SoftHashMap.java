/*
 * Wraps each value in a SoftReference inside a HashMap, and get, containsKey, put and entrySet
 * unwrap it. The other AbstractMap methods, such as size, work through entrySet, so they see only
 * live values.
 */
package se.evrato.droidkit.collections;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map whose values are held softly, so the GC may drop them under memory pressure. A key whose
 * value was collected is absent. A null value is kept as a present key.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {
	private final HashMap<K, SoftReference<V>> mMap = new HashMap<K, SoftReference<V>>();

	@Override
	public V get(final Object key) {
		final SoftReference<V> ref = mMap.get(key);
		return ref == null ? null : ref.get();
	}

	@Override
	public boolean containsKey(final Object key) {
		final SoftReference<V> ref = mMap.get(key);
		// A null reference means either that the key is absent or that it maps to a null value;
		// the inner map tells these apart.
		if (ref == null) {
			return mMap.containsKey(key);
		}
		// The stale entry is removed here, whereas get leaves such entries in place.
		if (ref.get() == null) {
			mMap.remove(key);
			return false;
		}
		return true;
	}

	@Override
	public V put(final K key, final V value) {
		final SoftReference<V> old = mMap.put(key, value == null ? null : new SoftReference<V>(value));
		return old == null ? null : old.get();
	}

	/**
	 * A copy of the entries whose values are still held.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		final HashMap<K, V> live = new HashMap<K, V>();
		for (final Map.Entry<K, SoftReference<V>> entry : mMap.entrySet()) {
			final V value = entry.getValue() == null ? null : entry.getValue().get();
			if (entry.getValue() == null || value != null) {
				live.put(entry.getKey(), value);
			}
		}
		return live.entrySet();
	}
}
