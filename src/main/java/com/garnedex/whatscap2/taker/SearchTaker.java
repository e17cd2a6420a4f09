/*
 * Runs a paged photo search and maps the JSON reply into PhotoListResponse. The URL carries the
 * encoded query, the page number, the adult flag taken from the user's filter setting, and the
 * common parameters. isExpired always returns true, so a stored search result is never reused as
 * fresh.
 */
package com.garnedex.whatscap2.taker;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.PhotoSearchKeyBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

public class SearchTaker extends _AbstractHTTPFileCacherKeyTaker<PhotoListResponse, PhotoSearchKeyBean> {
	ResourceTaker rat;

	public SearchTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = (ResourceTaker) rt;
	}

	@Override
	protected String getHTTPUrl(String strLang, PhotoSearchKeyBean strKey) {
		String strTargetUrl;
		try {
			// The query is URL-encoded as UTF-8, so a query such as "a b&c" becomes a+b%26c and
			// cannot split the query string.
			strTargetUrl = "http://api.photoshare.example/java/WhatsCAP/apis/photo/search.json?query="+ URLEncoder.encode(strKey.strQuery, "UTF-8")+"&page="+strKey.page;
			strTargetUrl+= "&adult="+(rat.getUserFilterOn() ? "0" : "1");
			strTargetUrl += "&" + rt.getCommonParameter();
		}catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this branch exists only to satisfy
			// the checked exception; it encodes with the platform default charset through the
			// single-argument encode.
			strTargetUrl = "http://api.photoshare.example/java/WhatsCAP/apis/photo/search.json?query="+ URLEncoder.encode(strKey.strQuery)+"&page="+strKey.page;
			strTargetUrl+= "&adult="+(rat.getUserFilterOn() ? "0" : "1");
			strTargetUrl += "&" + rt.getCommonParameter();
		}

		return strTargetUrl;
	}

	@Override
	protected PhotoListResponse dataProcess(String strLang, PhotoSearchKeyBean strKey, String strData) throws Exception {
		Gson gson = new Gson();
		PhotoListResponse data = gson.fromJson(strData, new TypeToken<PhotoListResponse>(){}.getType());
		return data;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getDataKeyPrefix(PhotoSearchKeyBean strKey) {
		// Only the raw query goes into this key; the page number and the filter setting are not
		// part of it.
		return "SEARCH-"+strKey.strQuery;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		return true;
	}

}
