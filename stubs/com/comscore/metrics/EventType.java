package com.comscore.metrics;

/** Stand-in for comScore's metrics event types. */
public enum EventType {
	Hidden
}
