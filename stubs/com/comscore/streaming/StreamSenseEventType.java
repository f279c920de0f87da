package com.comscore.streaming;

/** Stand-in for comScore's StreamSense event types. */
public enum StreamSenseEventType {
	PLAY, PAUSE, END, AD_PLAY, AD_PAUSE, AD_END, AD_CLICK
}
