/*
 * Gives the base HTTP taker a fixed text-file URL and returns the same four-entry list "1" to "4"
 * whatever the download holds.
 */
package com.garnedex.whatscap2.taker;

import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WordSuggestTaker extends _AbstractHTTPKeyTaker<List<String>, String> {

	public WordSuggestTaker(_AbstractResourceTaker rt) {
		super(rt);
	}

	@Override
	protected String getHTTPUrl(String strLang, String objKey) {
		// Both the language and the key are ignored, so every request goes to the same URL.
		return "http://files.example/~user/text.txt";
	}

	@Override
	protected List<String> dataProcess(String strLang, String objKey, String strData) throws Exception {
		// fixed placeholder suggestions; the downloaded data is not parsed
		List<String> re = new ArrayList<String>();
		re.add("1");
		re.add("2");
		re.add("3");
		re.add("4");

		return re;
	}

	@Override
	protected String getDataKeyPrefix(String objKey) {
		return null;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		// Every stored result is reported as expired, whatever its creation time.
		return true;
	}

	@Override
	protected boolean isRequiredLang() {
		return false;
	}
}
