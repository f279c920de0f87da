/*
 * Base state for a JSON text builder: subclasses read and change the protected mode and writer
 * directly.
 */
package org.json;

import java.io.Writer;

/**
 * The JSONWriter of this copy of the JSON library, cut to what JSONStringer uses: the writer that receives the text and
 * the mode ('i' initial, 'd' done).
 */
public class JSONWriter {
	protected char mode;
	protected Writer writer;

	public JSONWriter(Writer w) {
		mode = 'i';
		writer = w;
	}
}
