package com.comscore.measurement;

/** Stand-in for comScore's Label: a name and value of a measurement. */
public class Label {
	final String name, value;

	public Label(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
