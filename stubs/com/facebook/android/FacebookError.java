package com.facebook.android;

/** Stand-in for the Facebook SDK's FacebookError, an error reported by Facebook. */
public class FacebookError extends RuntimeException {
}
