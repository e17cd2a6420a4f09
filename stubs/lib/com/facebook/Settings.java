package com.facebook;

/** Stand-in for the Facebook SDK 3.x Settings: the stand-in SDK logs nothing, so no behaviour changes. */
public final class Settings {
	public static void addLoggingBehavior(LoggingBehavior behavior) {}
}
