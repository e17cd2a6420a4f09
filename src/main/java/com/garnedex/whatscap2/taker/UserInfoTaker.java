/*
 * Fetches one user's profile by user id, parses the JSON reply with Gson into a UserInfoResponse,
 * and gives the base HTTP taker the key "USERINFO-" plus the id and a ten-minute freshness window.
 */
package com.garnedex.whatscap2.taker;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.UserInfoResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPKeyTaker;

import java.util.Calendar;

public class UserInfoTaker extends _AbstractHTTPKeyTaker<UserInfoResponse, String> {

	public UserInfoTaker(ResourceTaker rt) {
		super(rt);
	}

	@Override
	protected String getHTTPUrl(String strLang, String objKey) {
		String targetUrl = "http://api.example/java/WhatsCAP/apis/user/user/===USERID===.json";
		// The id is used as a regex replacement string, where "$" and "\" have special meaning.
		targetUrl = targetUrl.replaceAll("===USERID===", objKey);
		targetUrl += "?" + rt.getCommonParameter();
		return targetUrl;
	}

	@Override
	protected UserInfoResponse dataProcess(String strLang, String objKey, String strData) throws Exception {
		UserInfoResponse result = new Gson().fromJson(strData, new TypeToken<UserInfoResponse>() {
		}.getType());
		return result;
	}

	@Override
	protected String getDataKeyPrefix(String objKey) {
		return "USERINFO" + "-" + objKey;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Data created at 10:00 and checked at 10:11 falls before the 10:01 limit, so it is
		// expired.
		gcLastModitifyLimited.add(Calendar.MINUTE, -10);
		return (gcDataCreationTime.before(gcLastModitifyLimited));
	}

	@Override
	protected boolean isRequiredLang() {
		return false;
	}
}
