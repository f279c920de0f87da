package com.comscore.measurement;

/** Stand-in for comScore's PrivilegedLabel, a label set by the measurement itself. */
public class PrivilegedLabel extends Label {
	public PrivilegedLabel(String name, String value, Boolean aggregate) {
		super(name, value);
	}
}
