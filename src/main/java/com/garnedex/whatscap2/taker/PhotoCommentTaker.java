/*
 * Fetches one page of comments for a photo and parses the JSON into a PhotoCommentListResponse.
 * The photo id goes into the URL path, and the page and common parameters go into the query.
 * isExpired reports every stored page as stale, so no stored comment page is ever treated as
 * current.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.PhotoCommentKeyBean;
import com.garnedex.whatscap2.bean.PhotoCommentListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;

import java.util.Calendar;

public class PhotoCommentTaker extends _AbstractHTTPFileCacherKeyTaker<PhotoCommentListResponse, PhotoCommentKeyBean> {
	ResourceTaker rat;

	public PhotoCommentTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = rt;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getHTTPUrl(String strLang, PhotoCommentKeyBean objKey) {
		String strTargetUrl = "http://api.captionapp.example/java/CaptionApp/apis/photo/getcomment/===PHOTOID===.json";
		strTargetUrl = strTargetUrl.replace("===PHOTOID===", "" + objKey.photoId);
		strTargetUrl = strTargetUrl + "?page=" + objKey.page + "&" + rat.getCommonParameter();
		if (ISDEBUG)
			Log.d(getClass().getName(), "get Photo comment List Url: " + strTargetUrl);
		return strTargetUrl;
	}

	@Override
	protected PhotoCommentListResponse dataProcess(String strLang, PhotoCommentKeyBean objKey, String strData) throws Exception {
		PhotoCommentListResponse result = new Gson().fromJson(strData, new TypeToken<PhotoCommentListResponse>() {
		}.getType());
		return result;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		return true;
	}

	@Override
	protected String getDataKeyPrefix(PhotoCommentKeyBean objKey) {
		// Photo 42 and page 2 give GETPHOTOCOMMENTLIST-42-p-2, matching the URL
		// .../getcomment/42.json?page=2&...; the separators here are dashes, where the other
		// takers use underscores.
		return "GETPHOTOCOMMENTLIST" + "-" + objKey.photoId + "-p-" + objKey.page;
	}
}
