package com.comscore.measurement;

import com.comscore.analytics.DAx;

import java.util.HashMap;

/** Stand-in for comScore's Measurement: one pixel URL with its labels, kept and never sent. */
public class Measurement {
	protected final HashMap<String, String> labels = new HashMap<String, String>();
	protected String pixelURL;

	protected Measurement(DAx dax) {
	}

	public void setPixelURL(String url) {
		pixelURL = url;
	}

	public void setLabel(Label label) {
		labels.put(label.name, label.value);
	}

	public void setLabel(String name, String value) {
		labels.put(name, value);
	}
}
