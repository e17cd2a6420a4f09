package com.facebook;

/** Stand-in for the Facebook SDK 3.x HttpMethod (see Request). */
public enum HttpMethod {
	GET, POST
}
