/*
 * Fetches one page of a category's newest-photo list and maps the JSON into PhotoListResponse. The
 * PhotoKeyBean supplies both category and page. The user's filter setting goes into both the URL
 * and the data key, so turning the filter on or off selects a separate stored result instead of
 * reusing the other one. Stored data counts as expired after five minutes.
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

public class RecaptionPhotoNewListTaker extends _AbstractHTTPFileCacherKeyTaker<PhotoListResponse, PhotoKeyBean> {
	ResourceTaker rat;

	public RecaptionPhotoNewListTaker(ResourceTaker rt, String strCachePath) {
		super(rt, strCachePath);
		rat = (ResourceTaker) rt;
	}

	@Override
	protected String getHTTPUrl(String strLang, PhotoKeyBean strCatId) {
		String strTargetUrl= "http://api.photoshare.example/java/WhatsCAP/apis/photo/recaption/===CATID===/new/===PAGE===.json";
		strTargetUrl = strTargetUrl.replace("===CATID===", strCatId.strCat);
		strTargetUrl = strTargetUrl.replace("===PAGE===", strCatId.page+"");
		strTargetUrl += "?" + rt.getCommonParameter();
		// Filter on sends adult=0 and filter off sends adult=1; getDataKeyPrefix uses the same
		// mapping and must stay in step with this line.
		strTargetUrl += "&adult="+(rat.getUserFilterOn() ? "0" : "1");


		if (ISDEBUG) {
			Log.d(this.getClass().getName(), "Recaption Photo Hot List" +
					"  Url: " + strTargetUrl);
		}

		return strTargetUrl;
	}

	@Override
	protected PhotoListResponse dataProcess(String strLang, PhotoKeyBean strKey, String strData) throws Exception {
		Gson gson = new Gson();
		PhotoListResponse data = gson.fromJson(strData, new TypeToken<PhotoListResponse>(){}.getType());
		return data;
	}

	@Override
	protected boolean isRequiredLang() {
		return true;
	}

	@Override
	protected String getDataKeyPrefix(PhotoKeyBean strKey) {
		// For example, category "7", page 2 with the filter on gives
		// RECAPTION_PHOTO_NEW_LIST_7_2_ADULT_0.
		return "RECAPTION_PHOTO_NEW_LIST_"+strKey.strCat+"_"+strKey.page+"_ADULT_"+(rat.getUserFilterOn() ? "0" : "1");
	}

	@Override
	protected boolean isExpired(Calendar gcDataCreationTime) {
		Calendar gcLastModitifyLimited = Calendar.getInstance();
		// 5 (mins)
		gcLastModitifyLimited.add(Calendar.MINUTE, -5);
		// A result created six minutes ago falls before the now-minus-five cutoff and is expired;
		// one created four minutes ago is not.
		return gcDataCreationTime.before(gcLastModitifyLimited);
	}

}
