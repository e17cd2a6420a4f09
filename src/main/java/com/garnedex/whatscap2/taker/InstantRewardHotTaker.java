/*
 * Builds the paged hot-today photo list URL for the user's country and language, parses the JSON
 * into a PhotoListResponse, and decides how long a stored page stays fresh and under which key.
 * Every URL part comes from the ResourceTaker kept in rat, so the country, language and device id
 * are read again each time a URL is built.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.PageKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;

import java.util.Calendar;

public class InstantRewardHotTaker extends _AbstractHTTPFileCacherKeyTaker<PhotoListResponse, PageKeyBean> implements _InterfacePhotoTaker {
	ResourceTaker rat;

	public InstantRewardHotTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = rt;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getHTTPUrl(String strLang, PageKeyBean objKey) {
		String strTargetUrl = "http://api.captionapp.example/java/CaptionApp/apis/photo/hot/today/===COUNTRY===/===LANG===/android/===PAGE===.json";
		// Each placeholder is filled by a plain replace; for example, country US, language en and
		// page 3 give .../today/US/en/android/3.json before ?UDID= is added.
		strTargetUrl = strTargetUrl.replace("===COUNTRY===", rat.getUserCountry());
		strTargetUrl = strTargetUrl.replace("===LANG===", rat.getCurrentLang());
		strTargetUrl = strTargetUrl.replace("===PAGE===", "" + objKey.page);
		strTargetUrl += "?UDID=" + rat.getDeviceId();
		if (ISDEBUG)
			Log.d(getClass().getName(), "Instant New List  Url: " + strTargetUrl);
		return strTargetUrl;
	}

	@Override
	protected PhotoListResponse dataProcess(String strLang, PageKeyBean objKey, String strData) throws Exception {
		PhotoListResponse result = new Gson().fromJson(strData, new TypeToken<PhotoListResponse>() {
		}.getType());
		return result;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcNow = Calendar.getInstance();
		// Data is fresh only within the same clock hour: data from 14:01 is still valid at 14:58,
		// but data from 14:59 expires at 15:00 though it is one minute old.
		return gcDataCreationTime.get(Calendar.YEAR) != gcNow.get(Calendar.YEAR)
				|| gcDataCreationTime.get(Calendar.DAY_OF_YEAR) != gcNow.get(Calendar.DAY_OF_YEAR)
				|| gcDataCreationTime.get(Calendar.HOUR_OF_DAY) != gcNow.get(Calendar.HOUR_OF_DAY);
	}

	@Override
	protected String getDataKeyPrefix(PageKeyBean objKey) {
		// The key holds the country and the page but not the language, so two languages in one
		// country share a prefix for each page.
		return "INSTANT_HOT_LIST" + "_" + rat.getUserCountry() + "_" + objKey.page;
	}
}
