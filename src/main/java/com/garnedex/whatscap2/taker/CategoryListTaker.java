/*
 * Fetches the category list for the user's country, the requested language and the adult filter
 * setting, and parses the JSON into CategoryListResponse with Gson. The same country and filter
 * values shape both the URL and the data key prefix, and the data is treated as fresh for 30
 * minutes.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.CategoryListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;

import java.util.Calendar;

public class CategoryListTaker extends _AbstractHTTPFileCacherTaker<CategoryListResponse> {
	ResourceTaker rat;

	public CategoryListTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = rt;
	}

	@Override
	protected String getHTTPUrl(String strLang) {
		String strTargetUrl = ResourceTaker.HTTP_MTEL_CAT_LIST2;
		// String.replace swaps every literal occurrence of each placeholder, and the order of the
		// three replacements does not matter.
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_COUNTRY, rat.getUserCountry());
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_LANG, strLang);
		// Filter on becomes "0" and filter off becomes "1". getDataKeyPrefix uses the same
		// mapping, so the URL and the key always agree.
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_ADULT, rat.getUserFilterOn() ? "0" : "1");
		strTargetUrl += "?" + rat.getCommonParameter();
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "calling: " + strTargetUrl);
		}
		return strTargetUrl;
	}

	@Override
	protected CategoryListResponse dataProcess(String strLang, String strData) throws Exception {
		Gson gson = new Gson();
		CategoryListResponse data = gson.fromJson(strData, new TypeToken<CategoryListResponse>(){}.getType());
		return data;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getDataKeyPrefix() {
		// With the filter on, the key becomes "CATEGORY_LIST-" + country + "-0". Turning the
		// filter off gives a separate key ending in "-1".
		return "CATEGORY_LIST-" + rat.getUserCountry() + "-" + (rat.getUserFilterOn() ? "0" : "1");
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// The window is 30 minutes, so data created 31 minutes ago is expired.
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
}
