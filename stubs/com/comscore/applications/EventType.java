package com.comscore.applications;

/** Stand-in for comScore's application event types. */
public enum EventType {
	Start, View
}
