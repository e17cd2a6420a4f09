/*
 * Fetches the extra-feature list for the user's country, the requested language, the Android
 * device type and the app version name, and parses it into ExtraFeaturesResponse with Gson. The
 * key prefix carries the country, and data stays fresh for 30 minutes.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.ExtraFeaturesResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;

import java.util.Calendar;

public class ExtraFeaturesTaker extends _AbstractHTTPFileCacherTaker<ExtraFeaturesResponse> {
	ResourceTaker rat;

	public ExtraFeaturesTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = rt;
	}

	@Override
	protected String getHTTPUrl(String strLang) {
		String strTargetUrl = ResourceTaker.HTTP_MTEL_EXTRAFEATURES;
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_COUNTRY, rat.getUserCountry());
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_LANG, strLang);
		// The device-type placeholder is always filled with the Android constant.
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_DEVICETYPE, ResourceTaker.HTTP_PATH_PARAMETER_DEVICETYPE_ANDROID);
		// Putting the app version name in the path lets the server answer differently for
		// different app versions.
		strTargetUrl = strTargetUrl.replace(ResourceTaker.HTTP_PATH_PARAMETER_VERSION, rat.getAppVersionName());
		strTargetUrl += "?" + rat.getCommonParameter();
		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "calling: " + strTargetUrl);
		}
		return strTargetUrl;
	}

	@Override
	protected ExtraFeaturesResponse dataProcess(String strLang, String strData) throws Exception {
		Gson gson = new Gson();
		ExtraFeaturesResponse data = gson.fromJson(strData, new TypeToken<ExtraFeaturesResponse>(){}.getType());
		return data;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "EXTRAFEATURES-" + rat.getUserCountry();
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Data created 31 minutes ago counts as expired.
		gcLastModitifyLimited.add(Calendar.MINUTE, -30);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}
}
