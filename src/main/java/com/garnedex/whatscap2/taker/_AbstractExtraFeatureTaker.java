/*
 * Base for the keyed takers that report an action on an extra feature. Each subclass gives only a
 * URL template, a key prefix and a response class. Every request builds its URL and data key from
 * the same ExtraFeatureKeyBean, and parsing goes straight to that class.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.ExtraFeatureKeyBean;
import com.google.gson.Gson;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Tells the server of something the user did with an extra feature, at strUrl with the
 * feature id, tm and (when set) con and target of the key; never cached.
 */
public abstract class _AbstractExtraFeatureTaker<T> extends _AbstractHTTPKeyTaker<T, ExtraFeatureKeyBean> {
	ResourceTaker rat;
	private final String strUrl;
	private final String strKeyPrefix;
	private final Class<T> clsResponse;

	protected _AbstractExtraFeatureTaker(ResourceTaker rt, String strUrl, String strKeyPrefix, Class<T> clsResponse) {
		super(rt);
		rat = rt;
		this.strUrl = strUrl;
		this.strKeyPrefix = strKeyPrefix;
		this.clsResponse = clsResponse;
	}

	@Override
	protected String getHTTPUrl(String strLang, ExtraFeatureKeyBean key) {
		// The feature id replaces the literal "===FEATUREID===" placeholder before the country and
		// language placeholders are filled.
		String strTargetUrl = strUrl.replace("===FEATUREID===", "" + key.id);
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_COUNTRY, rat.getUserCountry());
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_LANG, strLang);
		// For id 12, tm 1700, con null and target "a b", the query is "?tm=1700&target=a+b&"
		// followed by the common parameters. Null fields are left out entirely.
		strTargetUrl += "?tm=" + key.tm
				+ (key.con != null ? "&con=" + URLEncoder.encode(key.con) : "")
				+ (key.target != null ? "&target=" + URLEncoder.encode(key.target) : "")
				+ "&" + rat.getCommonParameter();
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "calling: " + strTargetUrl);
		}
		return strTargetUrl;
	}

	@Override
	protected T dataProcess(String strLang, ExtraFeatureKeyBean key, String strData) throws Exception {
		// A class object is used instead of a TypeToken because T is erased at runtime.
		return new Gson().fromJson(strData, clsResponse);
	}

	@Override
	protected String getDataKeyPrefix(ExtraFeatureKeyBean key) {
		// For prefix EXTRAFEATURE_SHARE, id 12, tm 1700 and target "x", the key is
		// "EXTRAFEATURE_SHARE-12-1700-x". con plays no part in the key.
		return strKeyPrefix + "-" + key.id + "-" + key.tm + (key.target != null ? "-" + key.target : "");
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		// Returns true for every creation time, so no stored result ever counts as fresh.
		return true;
	}
}
