/*
 * Behaves exactly as ADTaker; its data key, and so its cached list, follows the app id it is
 * given.
 */
package com.evnevo.AndroidApp.AD;

import com.evnevo.AndroidApp._AbstractResourceTaker;

/**
 * The in-house ad list of the full-screen ("crazy") ad's app id.
 */
public class CrazyADTaker extends ADTaker {

	public CrazyADTaker(_AbstractResourceTaker rt, String strAPI, String strAppId) {
		super(rt, strAPI, strAppId);
	}
}
