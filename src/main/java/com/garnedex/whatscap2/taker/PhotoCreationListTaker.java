/*
 * Fetches one page of the recaption photos tied to a given photo and parses the JSON into a
 * PhotoListResponse. Both the adult flag sent to the server and the key prefix come from
 * rat.getUserFilterOn(). Switching the user filter therefore selects a different stored list
 * rather than reusing one fetched under the other setting. Entries stay fresh for three minutes.
 */
package com.garnedex.whatscap2.taker;

import android.util.Log;

import com.garnedex.whatscap2.ResourceTaker;
import com.garnedex.whatscap2.bean.PhotoKeyBean;
import com.garnedex.whatscap2.bean.PhotoListResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp._AbstractHTTPFileCacherKeyTaker;

import java.util.Calendar;

public class PhotoCreationListTaker extends _AbstractHTTPFileCacherKeyTaker<PhotoListResponse, PhotoKeyBean> {
	ResourceTaker rat;

	public PhotoCreationListTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = rt;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getHTTPUrl(String strLang, PhotoKeyBean objKey) {
		String strTargetUrl = "http://api.captionapp.example/java/CaptionApp/apis/photo/recaption/===PHOTOID===.json";
		// Photo id 7 and page 1 with the filter on give
		// .../recaption/7.json?<common>&page=1&adult=0.
		strTargetUrl = strTargetUrl.replace("===PHOTOID===", String.valueOf(objKey.longPhotoId));

		strTargetUrl = strTargetUrl + "?" + rt.getCommonParameter();
		strTargetUrl = strTargetUrl + "&page=" + objKey.page;
		// Filter on sends adult=0 and filter off sends adult=1; the key prefix uses the same
		// mapping, so the URL and the key stay in step.
		strTargetUrl = strTargetUrl + "&adult=" + (rat.getUserFilterOn() ? "0" : "1");
		if (ISDEBUG)
			Log.d(getClass().getName(), "Creation Photo List  Url: " + strTargetUrl);
		return strTargetUrl;
	}

	@Override
	protected PhotoListResponse dataProcess(String strLang, PhotoKeyBean objKey, String strData) throws Exception {
		PhotoListResponse result = new Gson().fromJson(strData, new TypeToken<PhotoListResponse>() {
		}.getType());
		return result;
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		gcLastModitifyLimited.add(Calendar.MINUTE, -3);
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

	@Override
	protected String getDataKeyPrefix(PhotoKeyBean objKey) {
		return "CREATION_PHOTO_LIST_" + "PHOTOID" + "_" + objKey.longPhotoId + "_" + objKey.page + "_ADULT_" + (rat.getUserFilterOn() ? "0" : "1");
	}
}
