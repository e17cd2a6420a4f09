/*
 * Fetches the ad photo list from a fixed URL plus ResourceTaker's common parameters and parses the
 * JSON into AdPhotoListResponse with Gson. It also supplies the hooks the cacher base class asks
 * for: a language requirement, a data key prefix and a 10-minute freshness rule.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.AdPhotoListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;

import java.util.Calendar;

public class AdPhotoTaker extends _AbstractHTTPFileCacherTaker<AdPhotoListResponse> {
	ResourceTaker rat;

	public AdPhotoTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = rt;
	}

	@Override
	protected String getHTTPUrl(String strLang) {
		// Unlike the list takers with path placeholders, this URL only gets the common query
		// parameters appended.
		String strTargetUrl = ResourceTaker.HTTP_MTEL_ADPHOTOLIST + "?" + rat.getCommonParameter();
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "calling: " + strTargetUrl);
		}
		return strTargetUrl;
	}

	@Override
	protected AdPhotoListResponse dataProcess(String strLang, String strData) throws Exception {
		Gson gson = new Gson();
		// Malformed JSON makes Gson throw, and dataProcess passes that up through its throws
		// clause.
		AdPhotoListResponse data = gson.fromJson(strData, new TypeToken<AdPhotoListResponse>(){}.getType());
		return data;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getDataKeyPrefix() {
		// The prefix varies only with the user country, so each country gets its own entry.
		return "ADPHOTO_LIST-" + rat.getUserCountry();
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Data created 11 minutes ago counts as expired, while data created 9 minutes ago does
		// not.
		gcLastModitifyLimited.add(Calendar.MINUTE, -10);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
}
