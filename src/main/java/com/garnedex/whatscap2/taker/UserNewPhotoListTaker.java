/*
 * Builds the URL for one page of a user's newest photo list, parses the JSON reply with Gson into
 * a PhotoListResponse, and gives the file-caching base class a per-user, per-page cache key and a
 * five-minute freshness window.
 */
package com.garnedex.whatscap2.taker;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.garnedex.whatscap2.bean.UserPhotoKeyBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;

import java.util.Calendar;

public class UserNewPhotoListTaker extends _AbstractHTTPFileCacherKeyTaker<PhotoListResponse, UserPhotoKeyBean> implements _InterfacePhotoTaker {

	/**
	 * Holds the constructor's argument as a ResourceTaker so getHTTPUrl can call
	 * getCommonParameter on it.
	 */
	ResourceTaker rat;

	public UserNewPhotoListTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = rt;
	}

	@Override
	protected String getHTTPUrl(String strLang, UserPhotoKeyBean objKey) {
		String strTargetUrl = "http://api.example/java/WhatsCAP/apis/photo/user/===USERID===/new.json";
		strTargetUrl = strTargetUrl.replaceAll("===USERID===", objKey.strUserId);
		// A null or non-positive page requests page 1.
		strTargetUrl += "?page=" + ((objKey.page != null && objKey.page > 0) ? objKey.page : 1);
		strTargetUrl += "&" + rat.getCommonParameter();
		return strTargetUrl;
	}

	@Override
	protected PhotoListResponse dataProcess(String strLang, UserPhotoKeyBean objKey, String strData) throws Exception {
		PhotoListResponse result = new Gson().fromJson(strData, new TypeToken<PhotoListResponse>() {
		}.getType());
		return result;
	}

	@Override
	protected String getDataKeyPrefix(UserPhotoKeyBean objKey) {
		// For user "42" and page 3 the prefix is "USERNEWPHOTO-42-3".
		return "USERNEWPHOTO" + ((objKey.strUserId != null && !objKey.strUserId.equals("")) ? "-" + objKey.strUserId : "")
				+ ((objKey.page != null && objKey.page > 0) ? "-" + objKey.page : "1");
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// Data created at 10:00 and checked at 10:06 falls before the 10:01 limit, so it is
		// expired.
		gcLastModitifyLimited.add(Calendar.MINUTE, -5);
		return (gcDataCreationTime.before(gcLastModitifyLimited));
	}

	@Override
	protected boolean isRequiredLang() {
		return false;
	}
}
