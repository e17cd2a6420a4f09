/*
 * Loads the single, non-paged instant reward winners list for the user's country and language and
 * parses it into an InstantRewardsResponse. This taker has no key bean, unlike the page-keyed
 * takers, so every request maps to one fixed key prefix.
 */
package com.garnedex.whatscap2.taker;

import android.text.format.DateUtils;
import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.InstantRewardsResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;

import java.util.Calendar;

public class InstantRewardTaker extends _AbstractHTTPFileCacherTaker<InstantRewardsResponse> {
	ResourceTaker rat;

	public InstantRewardTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = rt;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getHTTPUrl(String strLang) {
		String strTargetUrl = "http://api.captionapp.example/java/CaptionApp/apis/photo/irtop/photo/===COUNTRY===/===LANG===/android.json";
		strTargetUrl = strTargetUrl.replace("===COUNTRY===", rat.getUserCountry());
		strTargetUrl = strTargetUrl.replace("===LANG===", rat.getCurrentLang());
		strTargetUrl += "?UDID=" + rat.getDeviceId();
		if (ISDEBUG)
			Log.d(getClass().getName(), "Winner  Url: " + strTargetUrl);
		return strTargetUrl;
	}

	@Override
	protected InstantRewardsResponse dataProcess(String strLang, String strData) throws Exception {
		InstantRewardsResponse result = new Gson().fromJson(strData, new TypeToken<InstantRewardsResponse>() {
		}.getType());
		return result;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		// The isToday check is given the current time, not gcDataCreationTime. When it holds, the
		// 30-minute window decides: data from 10:00 checked at 10:31 is before the 10:01 limit and
		// expires. Otherwise the data is kept.
		if (DateUtils.isToday(Calendar.getInstance().getTime().getTime())) {
			Calendar gcLastModitifyLimited = Calendar.getInstance();
			gcLastModitifyLimited.add(Calendar.MINUTE, -30);
			return gcDataCreationTime.before(gcLastModitifyLimited);
		}
		return false;
	}

	@Override
	protected String getDataKeyPrefix() {
		// This constant prefix includes neither country nor language.
		return "INSTANTREWARDWINNERTAKER";
	}
}
