/*
 * One helper that turns an object into a JSON string with the mapper held by Mapper.INSTANCE.
 */
package se.evtetra.util;

import se.evtetra.api.json.Mapper;
import se.evrato.droidkit.util.Logger;

/**
 * JSON writing with the shared Mapper.
 */
public final class JsonUtil {

	private JsonUtil() {
	}

	/**
	 * Returns null after logging when the value cannot be written.
	 */
	public static String writeJsonString(Object value) {
		try {
			return Mapper.INSTANCE.get().writeValueAsString(value);
		} catch (Exception e) {
			Logger.e(JsonUtil.class, "Failed to write JSON", e);
			return null;
		}
	}
}
