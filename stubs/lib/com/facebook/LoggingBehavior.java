package com.facebook;

/** Stand-in for the Facebook SDK 3.x LoggingBehavior (see Settings). */
public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
