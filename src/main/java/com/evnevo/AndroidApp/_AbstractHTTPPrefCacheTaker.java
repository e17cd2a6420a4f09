/*
 * Overrides loadingData to fetch and parse the text, then store the raw text and the current time
 * in rt's settings. The base class reads that time back with getCacheTime and parses the text
 * again with getCacheData.
 */
package com.evnevo.AndroidApp;

import com.evnevo.Tools.Net.NetUtil;

import java.util.Calendar;

/**
 * An HTTP taker that keeps the answer as received in the settings store, as <data key>_DATA with
 * its time as <data key>_TIME, and parses it again with dataProcess when served from there.
 */
public abstract class _AbstractHTTPPrefCacheTaker<T> extends _AbstractHTTPTaker<T> {

	public _AbstractHTTPPrefCacheTaker(_AbstractResourceTaker rt) {
		super(rt);
	}

	@Override
	protected T loadingData(String strLang) throws Exception {
		String strData = NetUtil.getResult(getHTTPUrl(strLang), getHTTPTimeout());
		// Parsing runs before the save, so text that fails dataProcess is never cached.
		T data = dataProcess(strLang, strData);
		String strKey = getDataKey(strLang);
		rt.setSetting(strKey + "_DATA", strData);
		rt.setSetting(strKey + "_TIME", System.currentTimeMillis());
		return data;
	}

	@Override
	protected Calendar getCacheTime(String strKey) {
		long lngTime = rt.getSetting(strKey + "_TIME", 0L);
		// No stored time reads as 0 and means nothing is cached.
		if (lngTime == 0)
			return null;
		Calendar gc = Calendar.getInstance();
		gc.setTimeInMillis(lngTime);
		return gc;
	}

	@Override
	protected T getCacheData(String strLang, String strKey) {
		try {
			return dataProcess(strLang, rt.getSetting(strKey + "_DATA", ""));
		} catch (Exception ex) {
			// Text that no longer parses counts as no cache, and the data is loaded again.
			return null;
		}
	}
}
