/*
 * Fetches the text at getHTTPUrl for the language and key, within HTTP_TIMEOUT, and hands it with
 * the same key to dataProcess, whose result becomes the key's data. An exception from either step
 * goes to the callers.
 */
package com.evnevo.AndroidApp;

import com.evnevo.Tools.Net.NetUtil;

/**
 * A key taker whose data is the answer of an HTTP GET on getHTTPUrl, parsed by dataProcess.
 */
public abstract class _AbstractHTTPKeyTaker<T, K> extends _AbstractKeyTaker<T, K> {

	public _AbstractHTTPKeyTaker(_AbstractResourceTaker rt) {
		super(rt);
	}

	protected abstract String getHTTPUrl(String strLang, K objKey);

	protected abstract T dataProcess(String strLang, K objKey, String strData) throws Exception;

	@Override
	protected T loadingData(String strLang, K objKey) throws Exception {
		return dataProcess(strLang, objKey, NetUtil.getResult(getHTTPUrl(strLang, objKey), _AbstractResourceTaker.HTTP_TIMEOUT));
	}
}
