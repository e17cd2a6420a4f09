/*
 * Fetches the combined search-word list from a fixed URL plus the common parameters and parses it
 * into CombinedKeywordListResponse with Gson. The data key prefix carries the user country, and
 * data counts as fresh for 30 minutes.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.CombinedKeywordListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;

import java.util.Calendar;

public class CombinedKeywordListTaker extends _AbstractHTTPFileCacherTaker<CombinedKeywordListResponse> {
	ResourceTaker rat;

	public CombinedKeywordListTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = rt;
	}

	@Override
	protected String getHTTPUrl(String strLang) {
		// There are no path placeholders, so the language and country reach the server only
		// through the common parameters, if at all.
		String strTargetUrl = ResourceTaker.HTTP_MTEL_SEARCHWORD_COMBINED + "?" + rat.getCommonParameter();
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "calling: " + strTargetUrl);
		}
		return strTargetUrl;
	}

	@Override
	protected CombinedKeywordListResponse dataProcess(String strLang, String strData) throws Exception {
		Gson gson = new Gson();
		CombinedKeywordListResponse data = gson.fromJson(strData, new TypeToken<CombinedKeywordListResponse>(){}.getType());
		return data;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getDataKeyPrefix() {
		// Each country gets its own prefix, so a change of country does not pick up another
		// country's list.
		return "SEARCHWORD_COMBINED-" + rat.getUserCountry();
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Data created 31 minutes ago is expired, and data created 29 minutes ago is still fresh.
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
}
