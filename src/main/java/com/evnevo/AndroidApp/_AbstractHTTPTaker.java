/*
 * Fills loadingData by fetching the text at getHTTPUrl for the language, within getHTTPTimeout,
 * and passing it to dataProcess. Subclasses supply the address and the parser and may override the
 * timeout.
 */
package com.evnevo.AndroidApp;

import com.evnevo.Tools.Net.NetUtil;

/**
 * A taker whose data is the answer of an HTTP GET on getHTTPUrl, parsed by dataProcess. Network
 * failures reach the callbacks as NetUtil throws them.
 */
public abstract class _AbstractHTTPTaker<T> extends _AbstractTaker<T> {

	public _AbstractHTTPTaker(_AbstractResourceTaker rt) {
		super(rt);
	}

	protected abstract String getHTTPUrl(String strLang);

	protected abstract T dataProcess(String strLang, String strData) throws Exception;

	protected int getHTTPTimeout() {
		return _AbstractResourceTaker.HTTP_TIMEOUT;
	}

	@Override
	protected T loadingData(String strLang) throws Exception {
		return dataProcess(strLang, NetUtil.getResult(getHTTPUrl(strLang), getHTTPTimeout()));
	}
}
