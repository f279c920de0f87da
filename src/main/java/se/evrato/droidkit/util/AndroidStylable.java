/*
 * Looks up static fields of the platform's internal styleable class by reflection and returns
 * fallbacks instead of throwing.
 */
package se.evrato.droidkit.util;

/**
 * Reads the platform's internal styleable tables (com.android.internal.R.styleable) by name.
 */
public final class AndroidStylable {

	private AndroidStylable() {
		// NOP
	}

	/**
	 * The styleable's attribute array, e.g. "TextView", or an empty array when there is none.
	 */
	public static int[] getIntArray(final String name) {
		final Object value = get(name);
		// A field of the other type also falls back: getIntArray on an index field gives an empty
		// array.
		return value instanceof int[] ? (int[]) value : new int[0];
	}

	/**
	 * The attribute's index in its styleable array, e.g. "TextView_textColor", or -1 when there is none.
	 */
	public static int getInt(final String name) {
		final Object value = get(name);
		return value instanceof Integer ? (Integer) value : -1;
	}

	private static Object get(final String name) {
		try {
			// Field.get(null) reads a static field and boxes an int as Integer; any failure, such
			// as a missing class or field, gives null.
			return Class.forName("com.android.internal.R$styleable").getField(name).get(null);
		} catch (final Exception e) {
			return null;
		}
	}
}
