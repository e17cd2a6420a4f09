/*
 * Fetches the weekly user ranking from a fixed endpoint, parses the JSON with Gson into a
 * UserRankingResponse, and caches it in files under the single key "WEEKLYRANKTABLE", treating
 * anything older than five minutes as expired.
 */
package com.garnedex.whatscap2.taker;

import com.garnedex.whatscap2.bean.UserRankingResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.Calendar;

public class WeeklyRankTableTaker extends _AbstractHTTPFileCacherTaker<UserRankingResponse> {

	public WeeklyRankTableTaker(_AbstractResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
	}

	@Override
	protected String getHTTPUrl(String strLang) {
		// strLang does not appear in the URL, although isRequiredLang returns true.
		String strTargetUrl = "http://api.example/java/WhatsCAP/apis/user/rank/weekly.json?" + rt.getCommonParameter();
		return strTargetUrl;
	}

	@Override
	protected UserRankingResponse dataProcess(String strLang, String strData) throws Exception {
		UserRankingResponse result = new Gson().fromJson(strData, new TypeToken<UserRankingResponse>() {
		}.getType());
		return result;
	}

	@Override
	protected String getDataKeyPrefix() {
		return "WEEKLYRANKTABLE";
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -5);
		// Data created at 10:00 and checked at 10:06 falls before the 10:01 limit, so it is
		// expired.
		return (gcDataCreationTime.before(gcLastModitifyLimited));
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}
}
