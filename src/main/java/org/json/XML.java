/*
 * Converts XML text to a JSONObject by parsing it into a DOM tree and walking that tree
 * recursively from the root. toJSONObject parses the text and hands the root to put. put builds
 * each element's object and adds it to its parent with accumulate, so the root's tag becomes the
 * single top-level key.
 */
package org.json;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * The XML converter of this copy of the JSON library, handing on to Android's org.json: turns an XML text into a
 * JSONObject. Each element becomes a key holding an object of its attributes and child elements, repeated elements
 * an array, and its text a "content" key beside them; an element with neither attributes nor children holds its text.
 */
public class XML {

	public static JSONObject toJSONObject(String string) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(string))).getDocumentElement();
		JSONObject json = new JSONObject();
		put(json, root);
		return json;
	}

	private static void put(JSONObject parent, Element element) throws JSONException {
		JSONObject json = new JSONObject();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			json.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		// Text and CDATA pieces between child elements are joined before trimming; comments and
		// processing instructions are skipped.
		StringBuilder text = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				put(json, (Element) child);
			} else if (child instanceof Text) {
				text.append(child.getNodeValue());
			}
		}
		String content = text.toString().trim();
		// Example: <a><b>1</b><b>2</b></a> gives {"a":{"b":["1","2"]}}, because accumulate turns a
		// repeated key into an array, and <c/> gives "c":"".
		if (json.length() == 0) {
			parent.accumulate(element.getTagName(), content);
		} else {
			if (content.length() > 0) {
				json.put("content", content);
			}
			parent.accumulate(element.getTagName(), json);
		}
	}
}
