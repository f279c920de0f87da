/*
 * Collects JSONWriter output in an in-memory StringWriter, so the finished JSON text can be read
 * back as one string.
 */
package org.json;

import java.io.StringWriter;

/**
 * A JSONStringer instance provides a <code>toString</code> method for the produced JSON text.
 */
public class JSONStringer extends JSONWriter {

	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the JSONWriter instance. It will return <code>null</code> if there was a problem
	 * in the construction of the JSON text (such as the calls to <code>array</code> were not properly balanced with calls to <code>endArray</code>).
	 * 
	 * @return The JSON text.
	 */
	public String toString() {
		// Only when the writer's mode is 'd' is the buffered text returned; in every other mode
		// the result is null.
		return mode == 'd' ? writer.toString() : null;
	}
}
